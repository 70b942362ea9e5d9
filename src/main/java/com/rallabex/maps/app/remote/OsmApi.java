/*
 * Builds a Nominatim reverse-geocoding request URL for a location and zoom, and declares plain
 * classes whose field names match the keys of its JSON reply and address object.
 */
package com.rallabex.maps.app.remote;

import android.location.Location;

import java.util.Locale;

public class OsmApi {
    public static String makeRequestUrl(Location location, int zoom) {
        return "https://nominatim.openstreetmap.org/reverse?format=json" +
                "&addressdetails=1" +
                "&lat=" + String.format(Locale.US, "%.5f", location.getLatitude()) +
                "&lon=" + String.format(Locale.US, "%.5f", location.getLongitude()) +
                "&zoom=" + zoom;
    }

    public static class OsmAddress {
        public String house_number;
        public String road;
        public String city;
        public String state;
        public String country;
        public String country_code;

    }

    public static class OsmPlace {
        public String place_id;
        public String licence;
        public String osm_type;
        public String osm_id;
        /**
         * The WGS84 latitude at the centre of the returned geometry.
         */
        public Double lat;
        /**
         * The WGS84 longitude at the centre of the returned geometry.
         */
        public Double lon;
        public Double[] boundingbox;
        public OsmAddress address;
        public String display_name;
    }
}
