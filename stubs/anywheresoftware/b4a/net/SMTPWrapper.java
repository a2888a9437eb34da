// Stand-in for B4A's SMTP object (Net library) on Jakarta Mail (Angus Mail). Send builds the message,
// starts the next one with empty recipient lists, and sends in the background, raising
// <event>_messagesent(success) with the exception set as the last exception when it fails.
// CRAM-MD5 goes through Angus Mail's SASL support and the JDK's SASL client.
package anywheresoftware.b4a.net;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class SMTPWrapper {
    public static final String AUTH_LOGIN = "LOGIN";
    public static final String AUTH_PLAIN = "PLAIN";
    public static final String AUTH_CRAM_MD5 = "CRAM-MD5";
    public String Sender;
    private String server, user, password, eventName, authMethod = AUTH_PLAIN, subject = "", body = "";
    private int port;
    private boolean useSSL, startTLS;
    private List to, cc, bcc;
    private ArrayList<java.io.File> attachments;

    public void Initialize(String server, int port, String user, String password, String eventName) {
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
        this.eventName = eventName.toLowerCase(BA.cul);
        Sender = user;
        newMessage();
    }

    private void newMessage() {
        to = new List();
        to.Initialize();
        cc = new List();
        cc.Initialize();
        bcc = new List();
        bcc.Initialize();
        attachments = new ArrayList<>();
    }

    public List getTo() {
        return to;
    }

    public List getCC() {
        return cc;
    }

    public List getBCC() {
        return bcc;
    }

    public void setAuthMethod(String method) {
        authMethod = method;
    }

    public void setUseSSL(boolean value) {
        useSSL = value;
    }

    public void setStartTLSMode(boolean value) {
        startTLS = value;
    }

    public void setSubject(String value) {
        subject = value;
    }

    public void setBody(String value) {
        body = value;
    }

    public void AddAttachment(String dir, String fileName) {
        attachments.add(new java.io.File(dir, fileName));
    }

    private static void addRecipients(MimeMessage msg, Message.RecipientType type, List list) throws MessagingException {
        for (Object address : list.getObject())
            msg.addRecipient(type, new InternetAddress(String.valueOf(address)));
    }

    public void Send(BA ba) throws MessagingException, IOException {
        Properties p = new Properties();
        p.put("mail.smtp.host", server);
        p.put("mail.smtp.port", String.valueOf(port));
        p.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
        p.put("mail.smtp.auth.mechanisms", authMethod);
        p.put("mail.smtp.sasl.enable", String.valueOf(authMethod.equals(AUTH_CRAM_MD5)));
        p.put("mail.smtp.sasl.mechanisms", authMethod);
        p.put("mail.smtp.ssl.enable", String.valueOf(useSSL));
        p.put("mail.smtp.starttls.enable", String.valueOf(startTLS));
        p.put("mail.smtp.starttls.required", String.valueOf(startTLS));
        MimeMessage msg = new MimeMessage(Session.getInstance(p));
        msg.setFrom(new InternetAddress(Sender));
        addRecipients(msg, Message.RecipientType.TO, to);
        addRecipients(msg, Message.RecipientType.CC, cc);
        addRecipients(msg, Message.RecipientType.BCC, bcc);
        msg.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        parts.addBodyPart(text);
        for (java.io.File f : attachments) {
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(f);
            parts.addBodyPart(part);
        }
        msg.setContent(parts);
        newMessage();
        new Thread(() -> {
            try {
                Transport.send(msg, user, password);
                ba.raiseEventFromDifferentThread(this, null, eventName + "_messagesent", true);
            } catch (MessagingException e) {
                ba.raiseEventFromDifferentThread(this, e, eventName + "_messagesent", false);
            }
        }).start();
    }
}
