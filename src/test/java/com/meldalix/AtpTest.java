/*
 * Runs main against a local ATP server or plain sockets and checks the outcome. An Info reply
 * leads to a Campaign download, which is compared byte for byte and played. A silent server gives
 * a reset and error 500, and a reply naming another file gives 444. An undecodable reply is
 * logged, and a missing server is logged once before the job fails with 500.
 */
package com.meldalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import atpserver.AtpServer;

@RunWith(RobolectricTestRunner.class)
public class AtpTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    public AtpTest() throws Exception {
    }

    private void start(ServerSocket server) throws Exception {
        // Points main at the given socket's local port under a fixed device ID.
        host.startMain("ServerHost=127.0.0.1\nServerPort=" + server.getLocalPort() + "\nDeviceID=UNIT0001\n");
    }

    /** A reply as the server encrypts it. */
    private static byte[] reply(String plain) throws Exception {
        // The IV is the prefix without its first two characters, and the key is "SERVER01" plus
        // the prefix's first eight. The reply is the prefix, ">SERVER01>" and then the ciphertext.
        String prefix = "0202612130";
        byte[] iv = prefix.substring(2).getBytes();
        return (prefix + ">SERVER01>" + encryption.encryptstring(atpfunctions.processBA, plain, iv, "SERVER01" + prefix.substring(0, 8))).getBytes();
    }

    @Test
    public void infoThenCampaignFileIsDownloadedAndPlayed() throws Exception {
        File folder = temp.getRoot();
        // The Info reply names campaign.mp4 as the campaign, which LocalStart then requests.
        Files.writeString(new File(folder, "info.txt").toPath(), ">server1>Customer>blank>blank>campaign.mp4>0\n");
        byte[] video = new byte[100000];
        // The last byte is set so that a truncated copy fails the comparison.
        video[99999] = 7;
        Files.write(new File(folder, "campaign.mp4").toPath(), video);
        // Port 0 lets the system choose a free port. The server is closed once ATPJobDone has been
        // logged.
        try (ServerSocket server = AtpServer.start(0, folder)) {
            start(server);
            host.runUntil(() -> host.log().contains("ATPJobDone"));
        }
        assertTrue(host.log(), host.log().contains("LocalStart server1 Customer campaign.mp4"));
        assertEquals("200", atpfunctions.atpReturn.Code);
        File received = new File(atpfunctions.atpReturn.Path, atpfunctions.atpReturn.FileName);
        assertArrayEquals(video, Files.readAllBytes(received.toPath()));
        assertEquals(received.toString(), shadowOf(main.mostCurrent._videoview1.getObject()).getVideoPath());
        assertEquals(4, main._streamstate);
        // The received file's size, written as text.
        assertEquals("100000", main._streamtag);
    }

    @Test
    public void anotherFileIs444SilenceIs500AndAnUndecodableReplyIsLogged() throws Exception {
        // The socket is never accepted or answered, so the connection comes up but no reply
        // arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            start(silent);
            host.runUntil(() -> atpfunctions.socketConnected);
            host.advance(Duration.ofSeconds(30));
            assertTrue(host.errorLog(), host.errorLog().contains("ATP Resetting, waiting for info"));
            assertTrue(host.errorLog().contains("ATP Info failed: 500"));

            // The pending file is campaign.mp4, but the reply below names other.mp4.
            atpfunctions.pendingFilePath = "campaign.mp4";
            atpfunctions._astream_newdata(reply("FF>other.mp4>5>0"));
            host.advance(Duration.ofSeconds(1));
            assertTrue(host.log(), host.log().contains("Download "));
            File other = temp.newFile("other.mp4");
            // A stream for the unexpected file removes it and fails the job with code 444.
            atpfunctions._astream_newstream(temp.getRoot().toString(), "other.mp4");
            assertFalse(other.exists());
            assertTrue(host.errorLog().contains("ATP Info failed: 444"));

            // Plain bytes cannot be decrypted, so the data error is logged.
            atpfunctions._astream_newdata("no reply".getBytes());
            assertTrue(host.errorLog().contains("ATP From data: "));
        }
    }

    @Test
    public void aMissingServerIsLoggedOnceAndFailsTheJob() throws Exception {
        int port;
        // The port is freed before main starts, so nothing listens there and the connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host.startMain("ServerHost=127.0.0.1\nServerPort=" + port + "\nDeviceID=UNIT0001\n");
        host.runUntil(() -> host.errorLog().contains("ATP error connecting start"));
        host.run(300);
        String log = host.errorLog();
        assertTrue(log, log.contains("ATP error connecting start"));
        // The first and last occurrences match, so the connection error was logged exactly once.
        assertEquals(log.indexOf("ATP error connecting"), log.lastIndexOf("ATP error connecting"));
        host.advance(Duration.ofSeconds(30));
        assertTrue(host.errorLog(), host.errorLog().contains("ATP Info failed: 500"));
    }
}
