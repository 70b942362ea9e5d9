/*
 * Abstract base for exporting tracks as XML through an XmlSerializer, with one subclass per Type:
 * Factory maps GPX and KML to new GpxTrackSerializer and KmlTrackSerializer instances. The
 * abstract methods write the document header and footer, a track's header and footer, and single
 * points with latitude, longitude, altitude and time, and each may throw IOException.
 */
package com.rallabex.maps.app.utils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("SameParameterValue")
abstract public class TrackSerializer {
    public enum Type {
        GPX,
        KML
    }

    public static class Factory {
        /**
         * Returns a new instance on each call; the default branch throws only for an enum constant
         * not listed here, and a null type fails in the switch with a NullPointerException.
         */
        public static TrackSerializer create(Type type) {
            TrackSerializer result;
            switch (type) {
                case KML:
                    result = new KmlTrackSerializer();
                    break;
                case GPX:
                    result = new GpxTrackSerializer();
                    break;
                default:
                    throw new RuntimeException("Unsupported track serializer type");
            }
            return result;
        }
    }

    abstract public void writeHeader(XmlSerializer serializer, String trackTitle) throws IOException;

    abstract public void writeFooter(XmlSerializer serializer) throws IOException;

    abstract public void writeTrackHeader(XmlSerializer serializer, String trackTitle) throws IOException;

    abstract public void writeTrackFooter(XmlSerializer serializer) throws IOException;

    abstract public void writePoint(XmlSerializer serializer, double latitude, double longitude, double altitude, long time) throws IOException;

}
