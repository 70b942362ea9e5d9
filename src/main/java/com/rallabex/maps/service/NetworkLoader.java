/*
 * Sends one HTTP request and builds a NetworkResponse from it. performRequest opens a connection
 * for the request's URL and applies the optional SSL socket factory, the timeout, the method and
 * the headers. It writes a non-empty body, then copies the status, headers and content metadata
 * into the response and gives it the body stream. The connection is disconnected on every exit, a
 * thrown IOException included.
 */
package com.rallabex.maps.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Performs one NetworkRequest over HttpURLConnection and reads the whole response.
 */
public class NetworkLoader {
    /**
     * Applied only to https connections, and only when not null.
     */
    private final SSLSocketFactory mSslSocketFactory;

    /**
     * A null factory keeps the platform default for https.
     */
    public NetworkLoader(SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
    }

    /**
     * An error status still returns a response, with the error stream as its content.
     */
    public NetworkResponse performRequest(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            if (mSslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSslSocketFactory);
            }
            // One value bounds both the connect and each read. For HttpURLConnection, 0 means no
            // timeout.
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            // Uses the enum constant's name, so each constant must spell an HTTP method such as
            // GET or POST.
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            // An empty array sends neither a body nor a Content-Type. getBody has to return an
            // array here, since its length is read directly.
            if (body.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            // Reading the response code sends the request if it has not gone yet, and waits for
            // the status line.
            NetworkResponse response = new NetworkResponse(connection.getResponseCode(), connection.getResponseMessage());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null name.
                if (header.getKey() != null) {
                    // Only the first value of a repeated header is kept.
                    response.addHeader(header.getKey(), header.getValue().get(0));
                }
            }
            response.setContentType(connection.getContentType());
            response.setContentEncoding(connection.getContentEncoding());
            response.setContentLength(connection.getContentLength());
            InputStream in;
            // getInputStream throws for 4xx and 5xx statuses, and the error stream then serves as
            // the content.
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
            response.setContent(in);
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
