// Stand-in for B4A's VideoView wrapper on Android's VideoView.
package anywheresoftware.b4a.audio;

import android.widget.VideoView;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class VideoViewWrapper extends AbsObjectWrapper<VideoView> {
    /** This project handles none of the view's own events, so the event name is not used. */
    public void Initialize(BA ba, String eventName) {
        setObject(new VideoView(ba.context));
    }

    public void LoadVideo(String dir, String fileName) {
        getObject().setVideoPath(new java.io.File(dir, fileName).toString());
    }

    public void Play() {
        getObject().start();
    }
}
