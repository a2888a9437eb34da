/*
 * These tests act as a client of main's receive port. Each frame carries a little-endian length,
 * and frames are either "name>user>password>command" messages or a file block marked by -1. Files
 * land in the receive folder under main's root folder. The log shows what main accepted: a
 * "Received" line for each command, and "Received F" for each stored file.
 */
package com.meldalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private AppHost host;

    private File start() throws Exception {
        int port;
        // Port 0 picks a free port, which is closed again and passed to main as ReceivePort.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host = new AppHost();
        host.startMain("ReceivePort=" + port + "\nReceiveUser=unit\nReceivePassword=secret\n");
        return new File(main._rootfolder, "receive");
    }

    /** Sends prefix-mode frames (little-endian lengths) as a client on this machine would, then a file if given. */
    private void send(byte[] file, String... messages) throws Exception {
        try (Socket s = new Socket("127.0.0.1", main._receiveport)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            for (String message : messages) {
                // DataOutputStream writes big-endian, so the length is reversed first; a length of
                // 5 goes out as bytes 05 00 00 00.
                out.writeInt(Integer.reverseBytes(message.length()));
                out.writeBytes(message);
            }
            if (file != null) {
                // A length of -1 marks a file block: the next int is its little-endian length,
                // followed by its bytes.
                out.writeInt(-1);
                out.writeInt(Integer.reverseBytes(file.length));
                out.write(file);
            }
            out.flush();
        }
    }

    @Test
    public void commandsAndPushedFilesReachMain() throws Exception {
        File folder = start();
        Files.writeString(new File(folder, "index.html").toPath(), "old");
        // After the MR command for "campaign", the file that follows replaces index.html.
        send("<html>new</html>".getBytes(), "campaign>unit>secret>MR");
        host.runUntil(() -> host.log().contains("Received F>0"));
        assertTrue(host.log().contains("Received MR>0 campaign"));
        assertEquals("<html>new</html>", Files.readString(new File(folder, "index.html").toPath()));
        assertTrue(host.log().contains("Received F>0 " + new File(folder, "index.html")));
    }

    @Test
    public void wrongCredentialsAndNamesOutsideTheFolderAreRefused() throws Exception {
        File folder = start();
        Files.writeString(new File(folder, "page.txt").toPath(), "x");
        // A file with no credentials before it is dropped, so the folder still holds only
        // page.txt.
        send("<html>stranger</html>".getBytes()); // a file without user and password is dropped
        host.run(500);
        assertArrayEquals(new String[] {"page.txt"}, folder.list());
        // Of these frames, the first four are refused: a wrong password, a wrong user, a name
        // leading out of the folder, and a message with no command. Only the last one is accepted.
        send(null, "a>unit>wrong>I", "b>other>secret>I", "../system/config.txt>unit>secret>X", "missing>unit>secret",
                "page.txt>unit>secret>X");
        host.runUntil(() -> host.log().contains("Received"));
        assertTrue(host.log(), host.log().endsWith("Received X>0 " + new File(folder, "page.txt") + "\n"));
        // The first and last "Received" are at the same place, so exactly one command was
        // accepted.
        assertEquals(host.log().indexOf("Received"), host.log().lastIndexOf("Received"));
    }
}
