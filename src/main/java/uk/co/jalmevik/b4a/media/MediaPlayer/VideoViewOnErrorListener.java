/*
 * Lets a B4A program receive a VideoView's playback errors as an "<EventName>_Error" event
 * carrying the what and extra codes, and later remove that handler by passing null to the
 * VideoView.
 */
package uk.co.jalmevik.b4a.media.MediaPlayer;

import android.media.MediaPlayer;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.audio.VideoViewWrapper;

@BA.ShortName("VideoViewOnErrorListener")
@BA.Version(0.01F)
@BA.Author("Example Author")
public class VideoViewOnErrorListener {
	public static final int MEDIA_ERROR_IO = -1004;
	public static final int MEDIA_ERROR_MALFORMED = -1007;
	public static final int MEDIA_ERROR_SERVER_DIES = 100;
	public static final int MEDIA_ERROR_TIMED_OUT = -110;
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
	
	public static void ClearOnErrorListener(final VideoViewWrapper VideoView1) {
		VideoView1.getObject().setOnErrorListener(null);
	}
	
	public static void SetOnErrorListener(
			final VideoViewWrapper VideoView1, 
			final BA pBA, 
			final String EventName) {
		// Lowercased with BA.cul before the lookup, so "Video1" becomes "video1_error".
		final String onErrorEventName = (EventName + "_Error").toLowerCase(BA.cul);

		//check sub exists
		if (pBA.subExists(onErrorEventName)) {
			// Replaces whatever error listener the VideoView had before.
			VideoView1.getObject().setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer pMediaPlayer, int pWhat, int pExtra) {
					final Object object = pBA.raiseEvent(VideoView1, onErrorEventName, pWhat, pExtra);
					boolean consumeEvent = false;

					// Only a Boolean result from the sub can mark the error handled; null or any
					// other type returns false.
					if (object instanceof Boolean) {
						consumeEvent = (Boolean)object;
					}

					return consumeEvent;
				}
			});
		} else {
			// No listener is set here, so any earlier listener stays in place.
			BA.LogError("MediaPlayerOnErrorListener not initialized, callback sub not found: " + EventName + "_Error");
		}
	}
}
