/*
 * A single test starts main with config text and checks the result: the parsed settings, the
 * started services, the callback targets, and the time-stamped format of error log lines.
 */
package com.meldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void mainReadsItsSettingsStartsTheServicesAndKeepsTheErrorLog() throws Exception {
        AppHost host = new AppHost();
        // The spaces around '=' and the trailing "' ..." comment are dropped, as the first
        // assertion shows.
        host.startMain("ServerHost = 127.0.0.1 ' the content server\nServerPort=1\nDeviceID=UNIT0001\nReceivePort=0\nGPSType=4\nBTDevices=GPS1,GPS2\n");
        assertEquals("127.0.0.1", main._serverhost);
        assertEquals("[GPS1, GPS2]", main._devicelist.getObject().toString());
        assertTrue(host.services.containsKey(adstarter.class));
        assertTrue(host.services.containsKey(atpfunctions.class));
        assertTrue(host.services.containsKey(adsbluetoothservice.class));
        assertEquals(main.class, atpfunctions.callbackModule);
        assertEquals(main.class, main._gps._callbacktarget);
        adstarter._addtoerrorlog("a fault");
        // Each error log line ends as hh:mm:ss, a space, the message and a newline; (?s) lets .*
        // span the earlier lines.
        assertTrue(host.errorLog(), host.errorLog().matches("(?s).*\\d\\d:\\d\\d:\\d\\d a fault\n"));
    }
}
