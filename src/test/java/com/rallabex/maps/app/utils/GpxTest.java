/*
 * Tests of GPX writing, parsing and import. The GPX TrackSerializer writes the header, track
 * header, points, track footer and footer into an XmlSerializer in that nesting order, and
 * GpxParser reads the resulting text back into a TrackRecord. TracksProviderHelper.importTrack
 * must leave the track list empty both for a file with no track and for a file that does not
 * exist.
 */
package com.rallabex.maps.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.db.tracks.TrackRecord;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    /** GPX writing and parsing agree: a written track (name with '&') parses back; times are written in UTC. */
    @Test
    public void writtenTrackParsesBack() throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out);
        TrackSerializer gpx = TrackSerializer.Factory.create(TrackSerializer.Type.GPX);
        // The '&' in the name checks that writing escapes it and parsing turns it back into the
        // same name.
        gpx.writeHeader(xml, "Walk & run");
        gpx.writeTrackHeader(xml, "Walk & run");
        gpx.writePoint(xml, 48.1, 11.5, 520, 0);
        // Arguments are latitude, longitude, altitude and time in milliseconds: 3723000 ms is 3723
        // s, or 1 h 2 min 3 s, written as 01:02:03Z in UTC.
        gpx.writePoint(xml, 48.2, 11.6, 530, 3723000);
        gpx.writeTrackFooter(xml);
        gpx.writeFooter(xml);
        // The document is ended before its text is read, so every open element is closed.
        xml.endDocument();

        TrackRecord track = new GpxParser().parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)));

        assertTrue(out.toString().contains("<time>1970-01-01T01:02:03Z</time>"));
        assertEquals("Walk & run", track.name);
        assertEquals(2, track.points.size());
        assertEquals(48.2, track.points.get(1).lat, 0);
        assertEquals(11.6, track.points.get(1).lon, 0);
    }

    /** A GPX file with no track, or a missing file, imports nothing. */
    @Test
    public void gpxWithoutTrackImportsNothing() throws Exception {
        File file = File.createTempFile("waypoints", ".gpx");
        // The file holds only a waypoint and no trk element.
        Files.write(file.toPath(), "<gpx><wpt lat=\"48.1\" lon=\"11.5\"/></gpx>".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Parsing by path returns null when the file holds no track.
        assertNull(new GpxParser().parse(file.getPath()));
        TracksProviderHelper.importTrack(resolver, Uri.fromFile(file));
        // Importing a file that does not exist must not throw and must add nothing.
        TracksProviderHelper.importTrack(resolver, Uri.fromFile(new File(file.getParent(), "missing.gpx")));

        try (Cursor tracks = resolver.query(TracksContract.getTrackListUri(), null, null, null, null)) {
            assertEquals(0, tracks.getCount());
        }
    }
}
