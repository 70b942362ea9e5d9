/*
 * Converts between longitude/latitude in degrees and pixel positions on a square
 * spherical-Mercator map of 2^zoom times tileSize pixels, and returns the positions as negated
 * offsets. lonToX/XtoLon and latToY/YtoLat are inverse pairs. MAX_X is half the projection's width
 * in metres and EARTH_CIRCUMFERENCE is the full width.
 */
package com.rallabex.utils;

public class Mercator {

    private static final double R_MAJOR = 6378137.0;
    private static final double MAX_X = 2.003750834e7;
    private static final double MAX_Y = 2.003750834e7;
    private static final double EARTH_CIRCUMFERENCE = 4.007501668e7;

    /**
     * Methods for dealing in Mercator coordinates
     * One degree is 20037508.34 / 180 = 111319.490777... m
     */

    private static double mercX(double longitude) {
        return R_MAJOR * Math.toRadians(longitude);
    }

    /**
     * Gives the Mercator y in degrees: ln(tan(45° + lat/2)) times 180/π, so latitude 0 gives 0 and
     * about 85.05 gives 180.
     */
    private static double mercY(double latitude) {
        return Math.log(Math.tan((90 + latitude) * Math.PI / 360.0)) /
               (Math.PI / 180.0);
    }

    public static double lonToX(double longitude, int zoom, double tileSize) {
        double mercX = mercX(longitude);
        double pixelSize = pixelSize(zoom, tileSize) / EARTH_CIRCUMFERENCE;
        // At zoom 0 with tileSize 256, longitude -180 gives 0, longitude 0 gives -128 and
        // longitude 180 gives -256.
        return 0.0 - (MAX_X + mercX) * pixelSize;
    }

    public static double latToY(double latitude, int zoom, double tileSize) {
        double mercY = mercY(latitude) * (MAX_X / 180.0);
        double pixelSize = pixelSize(zoom, tileSize) / EARTH_CIRCUMFERENCE;
        // At zoom 0 with tileSize 256, latitude 0 gives -128 and about 85.05 gives 0; points
        // further south move toward -256.
        return 0.0 - (MAX_X - mercY) * pixelSize;
    }

    public static double XtoLon(double x, int zoom, double tileSize) {
        double mapWidth = pixelSize(zoom, tileSize);
        // Works without metres: at zoom 0 with tileSize 256, x = -128 gives (128 - 128) /
        // (256/360) = 0 degrees.
        double mercX = (0.0 - x - mapWidth / 2.0) / (mapWidth / 360.0);
        return mercX;
    }

    public static double YtoLat(double y, int zoom, double tileSize) {
        double mercY = mercY(y, zoom, tileSize);
        // Applies 2·atan(e^y) − π/2 in radians, which inverts mercY(latitude).
        return (180.0 / Math.PI) * (2 * Math.atan(Math.exp(mercY * Math.PI / 180.0)) - Math.PI / 2);
    }

    private static double pixelSize(int zoom, double tileSize)
    {
        return Math.pow(2, zoom) * tileSize;
    }

    private static double mercY(double y, int zoom, double tileSize)
    {
        double mapHeight = pixelSize(zoom, tileSize);
        double mercPixelSize = mapHeight / EARTH_CIRCUMFERENCE;
        // Turns pixel y back into Mercator metres, since mapHeight/2 equals MAX_X in pixels, and
        // then into degrees.
        return ((mapHeight / 2.0 + y) / mercPixelSize) / (MAX_X / 180.0);
    }

}
