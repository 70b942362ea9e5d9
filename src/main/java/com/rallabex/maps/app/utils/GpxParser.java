/*
 * Reads a GPX document with a SAX parser into one TrackRecord, collecting waypoints and a
 * description on the side. The anonymous handler keeps flags for the element it is inside:
 * startElement sets them and endElement clears them. characters uses the flags to route text to
 * the track name or the description. Each trk start replaces newTrack, so with several tracks only
 * the last one is returned, and trkpt points go to whichever track is current. Both parse
 * overloads run the same setup, and any exception makes the result null.
 */
package com.rallabex.maps.app.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.rallabex.maps.provider.db.tracks.TrackPoint;
import com.rallabex.maps.provider.db.tracks.TrackRecord;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser {

    private static final String GPX_TAG_WPT = "wpt";
    private static final String GPX_TAG_LAT = "lat";
    private static final String GPX_TAG_LON = "lon";
    private static final String GPX_TAG_NAME = "name";
    private static final String GPX_TAG_DESC = "desc";
    private static final String GPX_TAG_TRK = "trk";
    private static final String GPX_TAG_TRKPT = "trkpt";
    private static final String TAG = "GpxParser";
    /**
     * Writes its results into the outer fields newTrack, mWaypoints and mDescription, which parse
     * reads back after the parser returns.
     */
    private DefaultHandler mDefaultParseHandler = new DefaultHandler() {
        private boolean isWaypoint;
        private boolean isTrack;
        private boolean isDescription;
        private boolean isTrackName;

        @Override
        public void startElement(String uri, @NonNull String localName, String qName, @NonNull Attributes attributes) throws SAXException {
            // Start tags are matched case-insensitively on localName, which the namespace-aware
            // factory fills in, so tags in a default namespace still match.
            if (localName.equalsIgnoreCase(GPX_TAG_TRK)) {
                onTrkStart();
            } else if (localName.equalsIgnoreCase(GPX_TAG_WPT)) {
                onWptStart(attributes);
            } else if (localName.equalsIgnoreCase(GPX_TAG_NAME)) {
                // A name element counts as the track name only inside a trk; names inside
                // waypoints are not recorded.
                if (isTrack) {
                    isTrackName = true;
                }
            } else if (localName.equalsIgnoreCase(GPX_TAG_TRKPT)) {
                // Assumes a trk element came first; a trkpt outside a track hits a null newTrack
                // and the parse is aborted, logged and returns null.
                TrackPoint point = new TrackPoint();
                // A missing lat or lon attribute throws, which stops the whole parse and no track
                // is returned.
                point.lat = Double.parseDouble(attributes.getValue(GPX_TAG_LAT));
                point.lon = Double.parseDouble(attributes.getValue(GPX_TAG_LON));
                newTrack.points.add(point);
            } else if (localName.equalsIgnoreCase(GPX_TAG_DESC)) {
                isDescription = true;
            }
        }

        // Each wpt is stored with its lat and lon attributes. A missing attribute makes
        // parseDouble throw, which aborts the whole parse.
        private void onWptStart(@NonNull Attributes attributes) {
            isWaypoint = true;
            WayPoint wl = new WayPoint();
            wl.lat = Double.parseDouble(attributes.getValue(GPX_TAG_LAT));
            wl.lon = Double.parseDouble(attributes.getValue(GPX_TAG_LON));
            mWaypoints.add(wl);
        }

        private void onTrkStart() {
            isTrack = true;
            // Replaces any track read earlier, so later trkpt elements and name text go to this
            // record.
            newTrack = new TrackRecord(0);
        }

        @Override
        public void endElement(String uri, String localName, @NonNull String qName) throws SAXException {
            // End tags are matched on qName, which includes any namespace prefix.
            if (qName.equalsIgnoreCase(GPX_TAG_TRK)) {
                // Clearing isTrack stops later name elements from being read as the track name.
                isTrack = false;
            } else if (qName.equalsIgnoreCase(GPX_TAG_WPT)) {
                isWaypoint = false;
            } else if (qName.equalsIgnoreCase(GPX_TAG_TRKPT)) {
            } else if (qName.equalsIgnoreCase(GPX_TAG_DESC)) {
                isDescription = false;
            } else if (qName.equalsIgnoreCase(GPX_TAG_NAME)) {
                if (isTrack) {
                    isTrackName = false;
                }
            }
        }

        @Override
        public void characters(@NonNull char ch[], int start,
                               int length) throws SAXException {
            // SAX may split text into several calls; a track name joins them, while a description
            // keeps only the last chunk.
            String extraData = new String(ch, start, length);
            if (isDescription) {
                mDescription = extraData;
            } else if (isTrackName) {
                newTrack.name = newTrack.name == null ? extraData : newTrack.name + extraData;
            } else if (isWaypoint) {

            }
        }
    };
    /**
     * Holds the text of the last desc element seen anywhere in the document, whether it sits in a
     * waypoint, a track or elsewhere.
     */
    private String mDescription;
    @NonNull
    private List<WayPoint> mWaypoints = new ArrayList<>();
    @NonNull
    private String gpxFileName = "";
    /**
     * The track being filled. It stays null until the first trk start and is reset to null when
     * parsing throws.
     */
    private TrackRecord newTrack;

    /**
     * Returns null if no trk element was read or the parse failed.
     */
    public TrackRecord parse(InputStream inputStream) {
        try {
            // Features are set on the factory before newSAXParser so that the parser is built with
            // them.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            disableExternalEntities(spf);
            SAXParser sp = spf.newSAXParser();
            sp.parse(inputStream, mDefaultParseHandler);
        } catch (Exception e) {
            Log.e(TAG, "Parsing failed", e);
            newTrack = null;
        }
        // Returns the track even when it has no points, as long as a trk element was started.
        return newTrack;
    }

    public TrackRecord parse(@NonNull String gpxFileName) {
        // Recorded before parsing, so getFileName reports the path even when the parse fails.
        this.gpxFileName = gpxFileName;
        File file = new File(gpxFileName);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            disableExternalEntities(spf);
            SAXParser sp = spf.newSAXParser();
            // SAXParser.parse(File) opens the file itself; a missing or unreadable file ends in
            // the catch and a null result.
            sp.parse(file, mDefaultParseHandler);
        } catch (Exception e) {
            Log.e(TAG, "Parsing failed", e);
            newTrack = null;
        }
        return newTrack;
    }

    // GPX files need no external entities; parsers without these features are left as they are
    private static void disableExternalEntities(SAXParserFactory spf) {
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignore) {
        }
    }

    @NonNull
    public String getFileName() {
        return gpxFileName;
    }

    /**
     * A non-static inner class, so each WayPoint is bound to a GpxParser instance; the handler
     * sets only its lat and lon.
     */
    public class WayPoint extends TrackPoint {

        public String name;
        public String desc;
        public String time;

        /**
         * Passes the values straight to the TrackPoint constructor in the same order, with lon
         * before lat.
         */
        public WayPoint(double lon,
                        double lat,
                        double alt,
                        long time) {
            super(lon, lat, alt, time);
        }

        public WayPoint() {
        }
    }

}
