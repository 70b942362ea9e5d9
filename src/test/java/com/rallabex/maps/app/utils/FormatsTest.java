/*
 * Tests of the text formats for distances, altitudes and coordinates, and of the Mercator
 * conversions both ways. AppConfiguration is a singleton that caches preference values. setUp
 * nulls its static instance so that each test builds a new one. setPreferences writes the GPS
 * format and the metric flag to the default shared preferences, then calls resetCached so the next
 * format call reads them.
 */
package com.rallabex.maps.app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;
import android.preference.PreferenceManager;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.utils.Mercator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppConfiguration mConfiguration;

    @Before
    public void setUp() throws Exception {
        // Without this, an instance built by an earlier test in the same process would be reused
        // with its cached settings.
        ReflectionHelpers.setStaticField(AppConfiguration.class, "mInstance", null);
        mConfiguration = AppConfiguration.getInstance(mApp);
    }

    /** Rule (scale indicator, recording notification): metres turn to km and feet to miles above 1000 units. */
    @Test
    public void formatsDistanceInMetricAndImperialUnits() {
        // 1000 stays in metres and 1500 becomes 1.5 km. 100 m is 328.08 ft, so 328.1 ft. 2000 m is
        // 6561.7 ft, above 1000, so 2000 / 1609.344 = 1.24 mi, shown as 1.2 mi.
        assertEquals("1000.0 m", Formats.formatDistance(1000, true));
        assertEquals("1.5 km", Formats.formatDistance(1500, true));
        assertEquals("328.1 ft", Formats.formatDistance(100, false));
        assertEquals("1.2 mi", Formats.formatDistance(2000, false));
    }

    /** Rule (job 15): the GPS display format: seconds with hemisphere letters, degrees, minutes; "err" off range. */
    @Test
    public void formatsCoordinatesInEachGpsFormat() {
        // Format "2" gives degrees, minutes and seconds with a hemisphere letter: 12.5 is N
        // 12°30'0", -33.25 is S 33°15'0" and -0.75 is W 0°45'0".
        setPreferences("2", true);
        Location location = new Location("test");
        location.setLatitude(-33.25);
        location.setLongitude(-0.75);
        assertEquals("N 12°30'0\"", mConfiguration.formatLatitude(12.5));
        assertEquals("S 33°15'0\" / W 0°45'0\"", mConfiguration.formatPosition(location));
        setPreferences("0", true);
        assertEquals("12.5", mConfiguration.formatLatitude(12.5));
        // 200 lies outside the -180..180 longitude range, so the result is "err" instead of a
        // number.
        assertEquals("err", mConfiguration.formatLongitude(200));
        setPreferences("1", true);
        // Format "1" gives degrees and minutes with a sign: -12.5 becomes -12:30.
        assertEquals("-12:30", mConfiguration.formatLongitude(-12.5));
    }

    /** Rule (jobs 11, 15, 16): distances and altitudes follow the metric units setting. */
    @Test
    public void formatsDistanceAndAltitudeInChosenUnits() {
        setPreferences("2", true);
        // Unlike Formats.formatDistance, this keeps 1234.56 in metres. In feet it is 1234.56 ×
        // 3.28084 = 4050.4, and altitude comes back without a unit.
        assertEquals("1234.6 m", mConfiguration.formatDistance(mApp, 1234.56));
        assertEquals("100.0", mConfiguration.formatAltitude(mApp, 100));
        setPreferences("2", false);
        assertEquals("4050.4 ft", mConfiguration.formatDistance(mApp, 1234.56));
        assertEquals("328.1", mConfiguration.formatAltitude(mApp, 100));
    }

    /** Rule (jobs 3, 12, centre indicator): Mercator pixel offsets and coordinates convert both ways. */
    @Test
    public void mercatorConvertsBothWays() {
        // Results are negated pixel positions in a world 256·2^zoom pixels wide. At zoom 1 the
        // world is 512 pixels, longitude 0 sits at 256 and longitude 90 at 384. Latitude
        // 85.0511287798, the projection's edge, maps to 0.
        assertEquals(-256, Mercator.lonToX(0, 1, 256), 1e-6);
        assertEquals(-384, Mercator.lonToX(90, 1, 256), 1e-3);
        assertEquals(-256, Mercator.latToY(0, 1, 256), 1e-6);
        assertEquals(0, Mercator.latToY(85.0511287798, 1, 256), 1e-3);
        // Converting to pixels and back at zoom 12 must return the start value within 1e-6.
        assertEquals(13.4, Mercator.XtoLon(Mercator.lonToX(13.4, 12, 256), 12, 256), 1e-6);
        assertEquals(52.5, Mercator.YtoLat(Mercator.latToY(52.5, 12, 256), 12, 256), 1e-6);
    }

    private void setPreferences(String gpsFormat, boolean metric) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(AppConfiguration.KEY_GPS_FORMAT, gpsFormat)
                .putBoolean(AppConfiguration.KEY_USE_METRIC_UNITS, metric)
                .commit();
        // Without this, the configuration would keep formatting with the values it read before the
        // commit.
        mConfiguration.resetCached();
    }
}
