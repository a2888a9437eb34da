// Stand-in for B4A's GPS library on Android's LocationManager: Start requests the GPS provider's
// updates and raises <event>_locationchanged(location) and <event>_nmea(timestamp, sentence).
package anywheresoftware.b4a.gps;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.BA;

public class GPS {
    private String eventName;
    private LocationManager manager;
    private LocationListener listener;
    private OnNmeaMessageListener nmeaListener;

    public void Initialize(String eventName) {
        this.eventName = eventName.toLowerCase(BA.cul);
    }

    public boolean IsInitialized() {
        return eventName != null;
    }

    public void Start(BA ba, long minimumTime, float minimumDistance) {
        manager = (LocationManager) ba.context.getSystemService(Context.LOCATION_SERVICE);
        listener = location -> {
            LocationWrapper w = new LocationWrapper();
            w.setObject(location);
            ba.raiseEvent(this, eventName + "_locationchanged", w);
        };
        nmeaListener = (message, timestamp) -> ba.raiseEvent(this, eventName + "_nmea", timestamp, message);
        // Only location and NMEA updates are raised here; B4A's GPS also raises GpsStatus and
        // UserEnabled events, which this stub never does.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, listener,
                Looper.getMainLooper());
        manager.addNmeaListener(nmeaListener, new Handler(Looper.getMainLooper()));
    }

    public void Stop() {
        if (manager == null)
            return;
        manager.removeUpdates(listener);
        manager.removeNmeaListener(nmeaListener);
    }
}
