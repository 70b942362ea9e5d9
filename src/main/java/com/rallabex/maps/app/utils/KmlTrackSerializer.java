/*
 * Implements each TrackSerializer step with an empty body, so a serializer driven through this
 * class gains no markup and no IOException is thrown.
 */
package com.rallabex.maps.app.utils;

import org.xmlpull.v1.XmlSerializer;

class KmlTrackSerializer extends TrackSerializer {

    @Override
    public void writeHeader(XmlSerializer serializer, String trackName) {
    }

    @Override
    public void writeFooter(XmlSerializer serializer) {
    }

    @Override
    public void writeTrackHeader(XmlSerializer serializer, String trackName) {
    }

    @Override
    public void writePoint(XmlSerializer serializer, double lat, double lon, double alt, long time) {
    }

    @Override
    public void writeTrackFooter(XmlSerializer serializer) {
    }
}
