// Stand-in for a map source's tile server, which cannot be reached here: serves on 127.0.0.1 a 256x256 PNG
// that it renders for each requested /{z}/{x}/{y}.png (JDK only), 404 for a tile out of range.
package com.rallabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServerStub {

    private static final Pattern TILE_PATH = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");

    private final HttpServer mServer;
    private final AtomicInteger mServed = new AtomicInteger();

    public TileServerStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The base URL a map source's server row names.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int getServedCount() {
        return mServed.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = TILE_PATH.matcher(exchange.getRequestURI().getPath());
        int z = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
        if (z < 0 || z > 20 || Long.parseLong(matcher.group(2)) >= 1L << z || Long.parseLong(matcher.group(3)) >= 1L << z) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] png = render(z, Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(png);
        }
        mServed.incrementAndGet();
    }

    /**
     * A land-coloured tile whose shade follows x and y, with its border and its z/x/y written on it.
     */
    static byte[] render(int z, int x, int y) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(150 + (x * 37) % 90, 190 + (y * 53) % 60, 140 + (z * 29) % 80));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(70, 90, 160));
        g.drawRect(0, 0, 255, 255);
        g.drawLine(0, 128, 255, 128);
        g.drawLine(128, 0, 128, 255);
        g.setColor(Color.BLACK);
        g.drawString(z + "/" + x + "/" + y, 8, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
