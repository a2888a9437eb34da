/*
 * Stands in for Android under Robolectric while the app runs. The constructor resets main's
 * statics and every module's processBA, then sets features, permissions and a running main task.
 * startMain writes the config and launches main. run, runUntil and advance drive the main looper,
 * and each calls system() around the looper work. system() creates, restarts and destroys the
 * services the app asked for, and broadcasts changes of the Bluetooth adapter's state. errorLog
 * and log expose what the app wrote.
 */
package com.meldalix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import anywheresoftware.b4a.BA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the system's part for the app under Robolectric: the tests and the Start launcher use it. */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class. Entries are added by system() when the app starts a service and
     * removed when it stops one.
     */
    public final HashMap<Class<?>, ServiceController<?>> services = new HashMap<>();
    public ActivityController<main> activity;
    /**
     * The last adapter state seen, so system() broadcasts only changes.
     */
    private int bluetoothState;

    /** A clean process: module statics cleared, features, permissions and main's task in place. */
    public AppHost() throws Exception {
        // Clearing the log means log() shows only output from this host.
        ShadowLog.clear();
        for (Class<?> module : new Class<?>[] {main.class, adstarter.class, adsbluetoothservice.class, atpfunctions.class,
                astreamreceiver.class}) {
            // Reflection expects each listed class to have a public static processBA field.
            BA old = (BA) module.getField("processBA").get(null);
            if (old != null)
                old.setActivityPaused(true); // what an earlier process still raises is ignored
            // Clearing it lets the next start build a new BA instead of reusing one from an
            // earlier host.
            module.getField("processBA").set(null, null);
        }
        main.mostCurrent = null;
        // With these reset, the next create counts as the first and runs every module's
        // _process_globals again.
        main.isFirst = true;
        main.processGlobalsRun = false;
        PackageManager pm = app.getPackageManager();
        // With both features present, main's _deviceflags comes to 5.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        // Recording the starting state means the first system() call broadcasts nothing.
        bluetoothState = adapter().getState();
        setMainTask(true);
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Pairs Bluetooth devices of these names, at the addresses 00:11:22:33:44:01, :02, ... */
    public void pair(String... names) {
        // Each call replaces the bonded set. The last address byte is the count so far plus one,
        // in two hex digits, so the tenth name gets 0A. Duplicate names still get distinct
        // devices.
        HashSet<BluetoothDevice> paired = new HashSet<>();
        for (String name : names) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", paired.size() + 1));
            shadowOf(d).setName(name);
            paired.add(d);
        }
        shadowOf(adapter()).setBondedDevices(paired);
    }

    public void setMainTask(boolean running) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, main.class);
        // The task list holds one task whose base activity is main, or no task at all. This lets a
        // test simulate the app losing its task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(running ? List.of(task) : List.of());
    }

    public File systemFolder() {
        File f = new File(app.getFilesDir(), "system");
        f.mkdirs();
        return f;
    }

    /** Writes system/config.txt, starts main and runs the looper for a moment. */
    public void startMain(String config) throws Exception {
        // The config is written before launch, so _readconfig finds it during the first create.
        Files.writeString(new File(systemFolder(), "config.txt").toPath(), config);
        launch();
        // 200 ms lets the delayed sub calls and the services they start get going.
        run(200);
    }

    public void launch() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(main.class).setup();
    }

    /** Runs the main looper for ms of real time, its clock in step, doing the system's part meanwhile. */
    public void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            system();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        system();
    }

    /** Runs the looper until the condition holds, for at most ten seconds of real time. */
    public void runUntil(BooleanSupplier condition) throws Exception {
        // Gives up without error after ten seconds, so callers assert the condition afterwards.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            run(20);
    }

    /** Advances the looper's clock at once. */
    public void advance(Duration d) throws Exception {
        system();
        // Runs every task due within d at once, such as timers 15 seconds out. The system() calls
        // before and after handle services started along the way.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        system();
    }

    /** Creates and starts the services that the app started, stops the stopped ones, tells of Bluetooth state. */
    public void system() throws Exception {
        Intent i;
        // A service started again gets another startCommand on its existing controller; a new one
        // is built and created first.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            ServiceController<?> s = services.get(c);
            if (s == null)
                services.put(c, s = Robolectric.buildService(c.asSubclass(android.app.Service.class), i).create());
            s.startCommand(0, 1);
        }
        // A stopped service is destroyed and forgotten, so a later start creates it anew.
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> s = services.remove(Class.forName(i.getComponent().getClassName()));
            if (s != null)
                s.destroy();
        }
        int state = adapter().getState();
        if (state != bluetoothState) {
            // Sends the state-change broadcast with the new state and the previous one.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetoothState));
            bluetoothState = state;
        }
        // Idling delivers the broadcast and any work it posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns an empty string when no log exists. IOException is rethrown unchecked so the method
     * can serve in runUntil conditions.
     */
    public String errorLog() {
        try {
            File f = new File(systemFolder(), "errorlog.txt");
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Collects each message logged under the "B4A" tag, one per line.
     */
    public String log() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("B4A"))
            sb.append(item.msg).append('\n');
        return sb.toString();
    }
}
