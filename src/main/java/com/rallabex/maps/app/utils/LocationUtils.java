/*
 * Helpers that retune location update frequency by speed, print coordinates and convert a ground
 * distance to on-screen pixels.
 */
package com.rallabex.maps.app.utils;

import android.location.Location;

public class LocationUtils {

    private static final float SPEED_BIKE = 3f;
    private static final float SPEED_CAR = 6f;

    public static void makeLocationUpdateAdjustments(Location location, MapsLocationListener locationListener) {
        locationListener.unregister();
        // getSpeed is in meters per second. For example, 4 m/s is at least 3 but under 6, so
        // updates arrive at most every 3 s and after 5 m of movement.
        if (location.getSpeed() < SPEED_BIKE) {
            locationListener.registerForUpdates(7, 1);
        } else if (location.getSpeed() < SPEED_CAR) {
            locationListener.registerForUpdates(3, 5);
        } else {
            locationListener.registerForUpdates(0, 10);
        }
    }

    public static String prettyString(Location location) {
        // Each coordinate is written in decimal degrees, and the two are joined by a comma with
        // latitude first.
        return Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + "," + Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
    }

    public static int getPixelsForMeters(float meters, double latitude, int zoom, float density) {

        // At latitude 0 and zoom 10 this is 156543.03 / 1024, about 152.9 m per pixel; 100 m at
        // density 2 then gives 200 / 152.9, which truncates to 1 px.
        double metersPerPixel = 156543.03 * (Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom));

        return Math.abs((int) ((meters * density) / metersPerPixel));
    }

}
