package com.rallabex.maps;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in tile server, writes a picture of the
 * window to target/maps-screen.png and prints the map title and the number of tiles in the map's cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsLauncher {

    /**
     * A test only so that it runs inside Robolectric; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        try (MapsHost host = new MapsHost()) {
            MainActivity activity = host.launch();
            // Waited for first, so the picture shows the loaded tiles.
            int tiles = host.waitForVisibleTiles(activity);
            // Relative to the working directory of the test run.
            File picture = new File("target/maps-screen.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // PNG is lossless, so the quality of 100 is ignored.
                MapsHost.drawWindow(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String title = ((TextView) activity.findViewById(R.id.main_map_name_text)).getText().toString();
            System.out.println("Map shown: " + title);
            System.out.println("Tiles in the map's cache: " + tiles);
            System.out.println("Picture of the window: " + picture.getAbsolutePath());
        }
    }
}
