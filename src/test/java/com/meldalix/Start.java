package com.meldalix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Starts the app under Robolectric, the host here, and plays the system's part:
 * mvn -q test -Dtest=Start -Dstart.folder=FOLDER -Dstart.seconds=N [-Dstart.bt=NAME,NAME] [-Dstart.task=false]
 * FOLDER is copied into the app's files folder (it holds system/config.txt). start.bt pairs Bluetooth
 * devices of those names; the lines of FOLDER/nmea.txt, one each half second, are the fixes of the
 * GPS and the data of a connected Bluetooth receiver. start.task=false lists no task of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Path folder = Path.of(System.getProperty("start.folder"));
        // The try closes the stream that Files.walk opens.
        try (var files = Files.walk(folder)) {
            // The cast lets a for-each run over the stream's iterator.
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(p)) {
                    // Resolving the relative path keeps subfolders, so system/config.txt lands
                    // under system.
                    Path target = host.app.getFilesDir().toPath().resolve(folder.relativize(p).toString());
                    Files.createDirectories(target.getParent());
                    // Files.copy throws if the target already exists.
                    Files.copy(p, target);
                }
        }
        String names = System.getProperty("start.bt", "");
        // "".split(",") would give one empty name, so an empty property pairs no device.
        host.pair(names.isEmpty() ? new String[0] : names.split(","));
        // The task is listed unless the property is exactly "false".
        host.setMainTask(!"false".equals(System.getProperty("start.task")));
        File nmea = folder.resolve("nmea.txt").toFile();
        List<String> lines = nmea.exists() ? Files.readAllLines(nmea.toPath()) : List.of();
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        host.launch();
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("start.seconds", "10"));
        // Each pass runs the host for 500 ms. GPS and Bluetooth keep separate indexes, so a
        // receiver that connects late still starts at the first line.
        for (int gps = 0, bt = 0; System.currentTimeMillis() < end; host.run(500)) {
            if (gps < lines.size())
                shadowOf(location).simulateNmeaMessage(lines.get(gps++) + "\r\n", System.currentTimeMillis());
            if (socket.isConnected() && bt < lines.size()) {
                shadowOf(socket).getInputStreamFeeder().write((lines.get(bt++) + "\r\n").getBytes());
                shadowOf(socket).getInputStreamFeeder().flush();
            }
        }
        // The test asserts nothing, so both logs are printed for reading.
        System.out.println("==== app log ====\n" + host.log() + "==== error log ====\n" + host.errorLog());
    }
}
