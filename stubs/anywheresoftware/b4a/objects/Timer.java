// Stand-in for B4A's Timer: while enabled, raises <name>_tick every interval on the main thread.
package anywheresoftware.b4a.objects;

import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.BA;

public class Timer {
    private BA ba;
    private String event;
    private long interval;
    private boolean enabled;
    private Handler handler;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, interval);
            ba.raiseEvent2(Timer.this, false, event, false);
        }
    };

    public void Initialize(BA ba, String eventName, long interval) {
        setEnabled(false);
        this.ba = ba;
        this.event = eventName.toLowerCase(BA.cul) + "_tick";
        this.interval = interval;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public boolean IsInitialized() {
        return ba != null;
    }

    public void setEnabled(boolean value) {
        if (value == enabled)
            return;
        enabled = value;
        handler.removeCallbacks(tick);
        if (value)
            handler.postDelayed(tick, interval);
    }

    public boolean getEnabled() {
        return enabled;
    }

    /** A new interval restarts a running timer. */
    public void setInterval(long value) {
        interval = value;
        if (enabled) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, interval);
        }
    }

    public long getInterval() {
        return interval;
    }
}
