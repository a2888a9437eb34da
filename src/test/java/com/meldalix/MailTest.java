/*
 * These tests send mail through a GreenMail SMTP server on a free port, which has one account.
 * start hands main the mail settings as config text. On start, main mails an existing errorlog.txt
 * to the recipient, with a text part and the file as an attachment. The other test checks that a
 * wrong password fails, that an empty recipient list is refused, and that a server which never
 * answers leads to a timeout.
 */
package com.meldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import anywheresoftware.b4a.objects.collections.List;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * A dynamic port keeps each server from clashing with any fixed port in use.
     */
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private final AppHost host = new AppHost();

    public MailTest() throws Exception {
        // JUnit builds a new instance for each test, so each test gets its own server, which stop
        // closes afterwards.
        greenMail.start();
        greenMail.setUser("unit@example.com", "unit", "secret");
    }

    @After
    public void stop() {
        greenMail.stop();
    }

    private void start(String password) throws Exception {
        host.startMain("DeviceID=UNIT0001\nMailServer=127.0.0.1\nMailPort=" + greenMail.getSmtp().getPort()
                + "\nMailAuth=1\nMailUser=unit\nMailPassword=" + password + "\nMailSender=unit@example.com\nMailTo=admin@example.com\n");
    }

    @Test
    public void theErrorLogIsMailedToTheRecipient() throws Exception {
        // The file has to exist before main starts, since main mails it during startup.
        Files.writeString(new File(host.systemFolder(), "errorlog.txt").toPath(), "an earlier fault\n");
        start("secret");
        // The send completes asynchronously, so the test waits for its result line in the log.
        host.runUntil(() -> host.log().contains("Mail ErrorLog: Sent OK"));
        MimeMessage m = greenMail.getReceivedMessages()[0];
        assertEquals("admin@example.com", m.getAllRecipients()[0].toString());
        assertEquals("unit@example.com", m.getFrom()[0].toString());
        assertEquals("Error log UNIT0001", m.getSubject());
        MimeMultipart parts = (MimeMultipart) m.getContent();
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("The error log of UNIT0001"));
        assertEquals("errorlog.txt", parts.getBodyPart(1).getFileName());
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("an earlier fault"));
        assertTrue(host.log(), host.log().contains("Mail ErrorLog: Sent OK"));
    }

    @Test
    public void refusalNoRecipientsAndTimeout() throws Exception {
        start("wrong");
        host.runUntil(() -> host.log().contains("Mail ErrorLog: Failed: "));
        assertTrue(host.log(), host.log().contains("Mail ErrorLog: Failed: "));
        assertEquals(0, greenMail.getReceivedMessages().length);
        List none = new List();
        none.Initialize();
        // With no recipient at all, _sendmail refuses at once and returns false.
        assertFalse(main._mail._sendmail(none, none, none, "s", "b", "", "", "t", ""));
        // This socket listens but never speaks SMTP, so the send can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0)) {
            main._mail._initialize(main.processBA, "127.0.0.1", silent.getLocalPort(), 0, 0, "", "", main.getObject(), "Mail_Result");
            List to = new List();
            to.Initialize();
            to.Add("admin@example.com");
            assertTrue(main._mail._sendmail(to, none, none, "s", "b", "", "", "t", "unit@example.com"));
            // _sendmail returns true and reports "Sent" as soon as the send has started, not when
            // the mail is delivered.
            assertEquals("Sent", main._mail._getstatus());
            // Sixty seconds of clock time move the status to "TimeOut" and write a line to the
            // error log.
            host.advance(Duration.ofSeconds(60));
            assertEquals("TimeOut", main._mail._getstatus());
            assertTrue(host.errorLog().contains("EMail send timed out"));
        }
    }
}
