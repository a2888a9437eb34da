// Stand-in for B4A's Serial (Bluetooth) library on Android's BluetoothAdapter. Connect3 connects in
// the background to the serial port service of the device at that address and raises
// <event>_connected(success). BluetoothAdmin raises <event>_statechanged(new, old) from the adapter's
// state broadcasts.
package anywheresoftware.b4a.objects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Serial {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String eventName;
    private BluetoothSocket socket;

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) BA.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void Initialize(String eventName) {
        this.eventName = eventName.toLowerCase(BA.cul);
    }

    public boolean IsInitialized() {
        return eventName != null;
    }

    public boolean IsEnabled() {
        return adapter().isEnabled();
    }

    /** The paired devices: name to address. */
    public Map GetPairedDevices() {
        Map m = new Map();
        m.Initialize();
        for (BluetoothDevice d : adapter().getBondedDevices())
            m.Put(d.getName(), d.getAddress());
        return m;
    }

    /** Port is the device's channel; Android's public API reaches it through the serial port service. */
    public void Connect3(BA ba, String macAddress, int port) throws IOException {
        // The port argument is not used: B4A's Serial opens that RFCOMM channel number directly,
        // while this stub always goes through the serial port service's UUID.
        BluetoothSocket s = adapter().getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SERIAL_PORT);
        new Thread(() -> {
            try {
                s.connect();
                socket = s;
                ba.raiseEventFromDifferentThread(this, null, eventName + "_connected", true);
            } catch (IOException e) {
                ba.raiseEventFromDifferentThread(this, e, eventName + "_connected", false);
            }
        }).start();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void Disconnect() throws IOException {
        if (socket != null)
            socket.close();
        socket = null;
    }

    public static class BluetoothAdmin {
        public final int STATE_OFF = BluetoothAdapter.STATE_OFF;
        public final int STATE_ON = BluetoothAdapter.STATE_ON;
        public final int STATE_TURNING_ON = BluetoothAdapter.STATE_TURNING_ON;
        public final int STATE_TURNING_OFF = BluetoothAdapter.STATE_TURNING_OFF;
        private BA ba;

        public void Initialize(BA ba, String eventName) {
            this.ba = ba;
            String event = eventName.toLowerCase(BA.cul) + "_statechanged";
            ba.context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ba.raiseEvent(BluetoothAdmin.this, event, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0));
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        public boolean IsInitialized() {
            return ba != null;
        }

        public boolean IsEnabled() {
            return adapter().isEnabled();
        }

        public boolean Enable() {
            return adapter().enable();
        }

        public boolean Disable() {
            return adapter().disable();
        }
    }
}
