/*
 * Writes a track as GPX through an XmlPull serializer, with one method for each piece of markup.
 * The methods only open or close tags, so they must be called in nesting order for well-formed
 * output. The order is writeHeader, writeTrackHeader, writePoint once per point, writeTrackFooter,
 * then writeFooter. This gives a gpx element holding a trk with a name, one trkseg and its trkpt
 * elements.
 */
package com.rallabex.maps.app.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

class GpxTrackSerializer extends TrackSerializer {
    @Override
    public void writeHeader(XmlSerializer serializer, String trackName) throws IOException {
        // trackName is not written here; writeTrackHeader writes it once inside trk.
        serializer.startTag(null, "gpx");
    }

    @Override
    public void writeFooter(XmlSerializer serializer) throws IOException {
        serializer.endTag(null, "gpx");
    }

    @Override
    public void writeTrackHeader(XmlSerializer serializer, String trackName) throws IOException {
        serializer.startTag(null, "trk");
        serializer.startTag(null, "name");
        serializer.text(trackName);
        serializer.endTag(null, "name");
        serializer.startTag(null, "trkseg");
    }

    @Override
    public void writePoint(XmlSerializer serializer, double lat, double lon, double alt, long time)
            throws IOException {
        serializer.startTag(null, "trkpt");
        serializer.attribute(null, "lat", Double.toString(lat));
        serializer.attribute(null, "lon", Double.toString(lon));

        serializer.startTag(null, "ele");
        serializer.text(Double.toString(alt));
        serializer.endTag(null, "ele");

        serializer.startTag(null, "time");
        serializer.text(makeGpxTime(time));
        serializer.endTag(null, "time");
        serializer.endTag(null, "trkpt");
    }

    @Override
    public void writeTrackFooter(XmlSerializer serializer) throws IOException {
        serializer.endTag(null, "trkseg");
        serializer.endTag(null, "trk");
    }

    /**
     * Formats epoch milliseconds in UTC with the shape yyyy-MM-ddTHH:mm:ssZ, dropping the
     * milliseconds; a time 1999 ms past midnight on any day ends in T00:00:01Z. New formatters are
     * made on each call, so no formatter state is shared between calls.
     */
    private String makeGpxTime(long time) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        // The "Z" suffix marks UTC time
        sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(time);
        String isoTime = sdfDate.format(date) + "T" + sdfTime.format(date) + "Z";
        return isoTime;
    }
}
