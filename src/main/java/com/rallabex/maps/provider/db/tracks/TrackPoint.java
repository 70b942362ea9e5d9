/*
 * Holds one position as longitude, latitude, altitude and time, and converts it to an Android
 * Location so distances between points can be measured.
 */
package com.rallabex.maps.provider.db.tracks;

import android.location.Location;

public class TrackPoint {

    public double lon;
    public double lat;
    public double alt;
    public long time;

    /**
     * Screen position and zoom; neither constructor nor toLocation sets or reads them.
     */
    public float x;
    public float y;
    public int zoom;

    public TrackPoint(double lon_, double lat_, double alt_, long time_) {
        lon = lon_;
        lat = lat_;
        alt = alt_;
        time = time_;
    }

    public TrackPoint() {
    }

    public Location toLocation() {
        Location location = new Location("");
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAltitude(alt);
        location.setTime(time);
        return location;
    }
}
