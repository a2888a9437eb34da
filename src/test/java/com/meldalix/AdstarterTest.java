/*
 * Checks the kiosk watchdog that adstarter runs. With main's task gone, main is restarted between
 * 15 and 17 seconds later and "Restarted by Watchdog" is logged. A paused main is brought back
 * within 11 seconds, and destroying the service disables the timer. Config lines that do not turn
 * kiosk mode on start no timer.
 */
package com.meldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdstarterTest {
    @Test
    public void watchdogRestartsMainWhenTheAppHasNoTask() throws Exception {
        AppHost host = new AppHost();
        // The spaces and the trailing ' comment must be stripped for this line to turn kiosk mode
        // on.
        host.startMain("KioskMode = yes ' watch the app\n");
        host.setMainTask(false);
        host.advance(Duration.ofSeconds(15));
        // Nothing is started at 15 seconds. Together with the next check, this places the restart
        // between 15 and 17 seconds.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        host.advance(Duration.ofSeconds(2));
        assertEquals(main.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.errorLog().contains("Restarted by Watchdog"));
    }

    @Test
    public void pausedMainIsBroughtBackAndStoppingEndsTheWatch() throws Exception {
        AppHost host = new AppHost();
        host.startMain("KioskMode=true\n");
        host.advance(Duration.ofSeconds(15));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        host.activity.pause();
        // The activity is only paused, and its task is still listed, yet main is started again
        // within 11 seconds.
        host.advance(Duration.ofSeconds(11));
        assertEquals(main.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        host.services.get(adstarter.class).destroy();
        assertFalse(adstarter._starttimer.getEnabled());
    }

    @Test
    public void otherConfigLinesStartNoTimer() throws Exception {
        // A false value, a commented-out line and an unrelated key each leave kiosk mode off and
        // the timer uninitialized.
        for (String config : new String[] {"KioskMode=no\n", "'KioskMode=yes\n", "ServerPort=1\n"}) {
            AppHost host = new AppHost();
            host.startMain(config);
            assertFalse(config, main._kioskmode);
            assertFalse(config, adstarter._starttimer.IsInitialized());
        }
    }
}
