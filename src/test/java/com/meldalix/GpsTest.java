/*
 * These tests drive the app's GPS module under Robolectric and check what it parses and computes.
 * NMEA sentences come in two ways: through the shadowed LocationManager, which main's listener
 * receives on the main looper, or by direct calls to _parsenmeasentence. The tests then read the
 * resulting position, compass text and GGA fields, and the pixel and degree conversions. startGps
 * keeps the AppHost in a field so that later steps can advance its clock.
 */
package com.meldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    /** A sentence with its checksum and the CR that the parser drops. */
    static String nmea(String body) {
        // XORs every character of the body, the part between '$' and '*', and writes the result as
        // two upper-case hex digits. For example, the body "AB" gives 0x41 ^ 0x42 = 0x03, so the
        // sentence is "$AB*03\r".
        int sum = 0;
        for (char c : body.toCharArray())
            sum ^= c;
        return String.format("$%s*%02X\r", body, sum);
    }

    static String rmc(String status, String course) {
        // 4807.038,N is 48° 7.038' = 48.1173 and 01131.000,W is -(11 + 31/60) = -11.5167, the
        // values the tests expect; status and course are the two fields the tests vary.
        return nmea("GPRMC,123519," + status + ",4807.038,N,01131.000,W,022.4," + course + ",230394,003.1,W");
    }

    private AppHost host;

    private adsgpsfunctions startGps() throws Exception {
        host = new AppHost();
        host.startMain("GPSType=1\n");
        // The module under test is main's static _gps after main has started with this config
        // text.
        return main._gps;
    }

    @Test
    public void internalGpsSentencesGiveThePositionSectorAndPixel() throws Exception {
        AppHost host = new AppHost();
        host.startMain("GPSType=1\n");
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // host.run lets the main looper deliver the message; course 180.0 falls in the "South"
        // sector.
        shadowOf(lm).simulateNmeaMessage(rmc("A", "180.0"), 0);
        host.run(100);
        assertEquals(48.1173, main._gps._gpsposition.Y, 1e-4);
        assertEquals(-11.5167, main._gps._gpsposition.X, 1e-4);
        assertEquals("South", main._gps._statustext);
        assertTrue(host.log(), host.log().contains("Position 48.1173"));
        // After _stop, a fix with course 090 no longer reaches the module, so the text stays
        // "South".
        main._gps._stop();
        shadowOf(lm).simulateNmeaMessage(rmc("A", "090.0"), 0);
        host.run(100);
        assertEquals("South", main._gps._statustext);
    }

    @Test
    public void checksumAndRmcValidity() throws Exception {
        adsgpsfunctions gps = startGps();
        assertTrue(gps._ischecksumvalid(rmc("A", "1.0")));
        // Changing one digit leaves the old checksum, so it no longer matches; the next sentence
        // has no '*' at all.
        assertFalse(gps._ischecksumvalid(rmc("A", "1.0").replace("4807", "4808")));
        assertFalse(gps._ischecksumvalid("$GPRMC,no checksum"));
        // A sentence with a bad checksum is not parsed, so the position stays at zero.
        gps._parsenmeasentence(rmc("A", "1.0").replace("4807", "4808"), 0, 0);
        assertEquals(0.0, gps._gpsposition.Y, 0);
        // Status "V" marks the RMC invalid, and the position is left unset.
        gps._parsenmeasentence(rmc("V", "1.0"), 0, 0);
        assertFalse(gps._rmcvalid);
        assertEquals(0.0, gps._gpsposition.Y, 0);
        // The extra arguments shift the fix: 1 is added to longitude (-11.5167 + 1 = -10.5167) and
        // -1 to latitude (48.1173 - 1 = 47.1173); an empty course gives "Not Set".
        gps._parsenmeasentence(rmc("A", ""), 1, -1);
        assertTrue(gps._rmcvalid);
        assertEquals("Not Set", gps._statustext);
        assertEquals(47.1173, gps._gpsposition.Y, 1e-4);
        assertEquals(-10.5167, gps._gpsposition.X, 1e-4);
    }

    @Test
    public void ggaFieldsAndTheStatusTimer() throws Exception {
        adsgpsfunctions gps = startGps();
        // GGA fields here are fix quality 1, 08 satellites and HDOP 0.9.
        gps._parsenmeasentence(nmea("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"), 0, 0);
        assertEquals(1, gps._fixquality);
        assertEquals(8, gps._satellitecount);
        assertEquals(0.9f, gps._hdopvalue, 1e-6);
        // After four seconds of clock time with no new GGA, the status timer resets these to -1, 0
        // and 50.
        host.advance(Duration.ofSeconds(4));
        assertEquals(-1, gps._fixquality);
        assertEquals(0, gps._satellitecount);
        assertEquals(50f, gps._hdopvalue, 0);
    }

    @Test
    public void compassSectorBoundaries() throws Exception {
        adsgpsfunctions gps = startGps();
        // Each sector spans 45°. Its upper edge belongs to it: 22.5 is still North and 22.6 is
        // North East, and 247.5 is still South West. 337.6 wraps back to North.
        String[][] cases = {{"0.0", "North"}, {"22.5", "North"}, {"22.6", "North East"}, {"112.5", "East"},
                {"157.6", "South"}, {"247.5", "South West"}, {"292.6", "North West"}, {"337.6", "North"}};
        for (String[] c : cases) {
            gps._parsenmeasentence(rmc("A", c[0]), 0, 0);
            assertEquals(c[0], c[1], gps._statustext);
        }
    }

    @Test
    public void pixelsAndDegreesAtTheCentreAndClampedOffScreen() throws Exception {
        adsgpsfunctions gps = startGps();
        adsgpsfunctions._degreespoint centre = new adsgpsfunctions._degreespoint();
        centre.X = 10;
        centre.Y = 0;
        // The centre of a 200 by 100 view maps to its middle pixel, (100, 50), and is on screen.
        adsgpsfunctions._pixpoint pix = gps._degreestopixel(centre, centre, 200, 100, 0, 1);
        assertEquals(100, pix.X);
        assertEquals(50, pix.Y);
        assertEquals(gps._onscreenvalue, gps._locatedpoint.OnScreen);
        adsgpsfunctions._degreespoint back = gps._pixeltodegrees(pix, centre, 200, 100, 0, 1);
        assertEquals(10, back.X, 1e-9);
        assertEquals(0, back.Y, 1e-9);
        // At this scale, 64 px right of the centre reads back as longitude 100, which is 90° east
        // of the centre.
        pix.X = 164;
        assertEquals(100, gps._pixeltodegrees(pix, centre, 200, 100, 0, 1).X, 1e-9);
        adsgpsfunctions._degreespoint far = new adsgpsfunctions._degreespoint();
        far.X = -170;
        far.Y = 60;
        // A point far up and to the left is clamped to pixel (0, 0) and flagged off screen left.
        pix = gps._degreestopixel(far, centre, 200, 100, 0, 1);
        assertEquals(0, pix.X);
        assertEquals(0, pix.Y);
        assertEquals(gps._offscreenleft, gps._locatedpoint.OnScreen);
    }

    @Test
    public void simulatedRmcParsesBackToItsPosition() throws Exception {
        AppHost host = new AppHost();
        host.startMain("GPSType=64\n");
        // With GPSType=64, _test_result builds a sentence for this position; once the looper has
        // run, it parses back to the same coordinates.
        main._gps._test_result(48.5, -11.5);
        host.run(100);
        assertEquals(48.5, main._gps._gpsposition.Y, 1e-9);
        assertEquals(-11.5, main._gps._gpsposition.X, 1e-9);
        assertEquals("North", main._gps._statustext);
    }
}
