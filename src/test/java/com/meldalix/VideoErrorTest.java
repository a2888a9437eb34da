/*
 * These tests check how video errors are handled through the MediaPlayer library's error listener.
 * Main's VideoView gets a listener that logs the error and reports it handled. Setting a listener
 * for a prefix that has no _Error sub leaves the view without one, and clearing removes main's
 * listener.
 */
package com.meldalix;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import anywheresoftware.b4a.audio.VideoViewWrapper;
import uk.co.jalmevik.b4a.media.MediaPlayer.VideoViewOnErrorListener;

@RunWith(RobolectricTestRunner.class)
public class VideoErrorTest {
    @Test
    public void anErrorOfMainsViewIsLoggedAndHandled() throws Exception {
        AppHost host = new AppHost();
        host.startMain("");
        VideoView view = main.mostCurrent._videoview1.getObject();
        // Returning true marks the error as handled; MEDIA_ERROR_IO is Android's -1004, which
        // shows up in the logged text.
        assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, VideoViewOnErrorListener.MEDIA_ERROR_IO));
        assertTrue(host.errorLog(), host.errorLog().contains("Video error 1, -1004"));
    }

    @Test
    public void noSubSetsNoListenerAndClearRemovesIt() throws Exception {
        AppHost host = new AppHost();
        host.startMain("");
        VideoViewWrapper other = new VideoViewWrapper();
        other.Initialize(main.processBA, "Other");
        // No Other_Error sub exists, so no listener is set and the log names the missing sub.
        VideoViewOnErrorListener.SetOnErrorListener(other, main.processBA, "Other");
        assertNull(shadowOf(other.getObject()).getOnErrorListener());
        assertTrue(host.log().contains("callback sub not found: Other_Error"));
        VideoViewOnErrorListener.ClearOnErrorListener(main.mostCurrent._videoview1);
        assertNull(shadowOf(main.mostCurrent._videoview1.getObject()).getOnErrorListener());
    }
}
