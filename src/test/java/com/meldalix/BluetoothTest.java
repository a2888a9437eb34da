/*
 * Drives the Bluetooth GPS path with paired shadow devices. NMEA bytes fed in two chunks reach
 * main's position. Silence makes the service log a failure, move on to the next configured name
 * and wrap back to the first. Destroying the service turns the adapter off.
 */
package com.meldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Two complete NMEA sentences, each ending in CR LF.
     */
    static final String DATA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
            + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";

    /** Starts the app with these devices named and lets the first connection come up. */
    private AppHost start(String devices) throws Exception {
        AppHost host = new AppHost();
        host.pair("GPS1", "GPS2");
        // GPSType 4 selects the Bluetooth source. BTDevices lists the names to try.
        host.startMain("GPSType=4\nBTDevices=" + devices + "\n");
        host.advance(Duration.ofSeconds(1));
        host.runUntil(() -> adsbluetoothservice._connected);
        return host;
    }

    private static BluetoothSocket socket() throws Exception {
        // A socket for the address that pair() gave GPS1; the test relies on its input feeder
        // reaching the service's stream.
        return ShadowBluetoothDevice.newInstance("00:11:22:33:44:01").createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void nmeaBytesOfThePairedReceiverReachThePosition() throws Exception {
        AppHost host = start("GPS1");
        assertEquals("GPS1", adsbluetoothservice._devicename);
        assertTrue(socket().isConnected());
        Thread device = new Thread(() -> {
            try {
                // the second chunk ends the first sentence and holds the whole second one
                for (String chunk : new String[] {DATA.substring(0, 30), DATA.substring(30)}) {
                    shadowOf(socket()).getInputStreamFeeder().write(chunk.getBytes());
                    shadowOf(socket()).getInputStreamFeeder().flush();
                    // The pause lets each chunk arrive as a separate read.
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        host.runUntil(() -> main._gps._gpsposition.Y != 0);
        // NMEA gives ddmm.mmm, so 4807.038 is 48 + 7.038/60 = 48.1173 degrees.
        assertEquals(48.1173, main._gps._gpsposition.Y, 1e-4);
        assertEquals(11.5167, main._gps._gpsposition.X, 1e-4);
        assertTrue(host.log(), host.log().contains("Position 48.1173"));
        host.runUntil(() -> host.errorLog().contains("AStream_Error")); // the device has gone: its end of the link is dead
        assertTrue(host.errorLog(), host.errorLog().contains("AStream_Error"));
    }

    @Test
    public void silenceResetsTheAdapterAndTheNextDeviceIsTriedAndStopTurnsItOff() throws Exception {
        AppHost host = start("GPS1,GPS2,GPSX");
        assertEquals("GPS2", adsbluetoothservice._devicename);
        // Ten seconds with no data is enough for a receive failure to be logged.
        host.advance(Duration.ofSeconds(10));
        assertTrue(host.errorLog().contains("BT receive failed"));
        host.advance(Duration.ofSeconds(5));
        // GPSX is not paired, which is why it is reported as not available.
        assertEquals("GPSX", adsbluetoothservice._devicename);
        assertTrue(host.errorLog().contains("BTCTD Device not available"));
        host.advance(Duration.ofSeconds(10));
        host.advance(Duration.ofSeconds(5));
        // After the last name the service wraps around to the first.
        assertEquals("GPS1", adsbluetoothservice._devicename);
        host.services.get(adsbluetoothservice.class).destroy();
        assertFalse(host.adapter().isEnabled());
    }
}
