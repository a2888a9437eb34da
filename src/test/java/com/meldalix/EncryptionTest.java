/*
 * Checks the encryption and text helpers with main already started. A string decrypts only with
 * its own key, and the MD5 hash comes back as Base64. A file made of a header and raw ciphertext
 * gives back its lines, while a missing file gives none and is logged. SMS status maps to "OK" or
 * "Failed", and log messages from an activity BA or a service BA both reach the error log.
 */
package com.meldalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    private final AppHost host = new AppHost();

    public EncryptionTest() throws Exception {
        // An empty config starts main with every default, which creates processBA for the calls
        // below.
        host.startMain("");
    }

    @Test
    public void stringsComeBackOnlyWithTheirKeyAndMd5IsBase64() throws Exception {
        byte[] iv = "02612130".getBytes();
        String secret = encryption.encryptstring(main.processBA, "1>UNIT0001>1>>>>>>>", iv, "UNIT000102026121");
        assertEquals("1>UNIT0001>1>>>>>>>", encryption.decryptstring(main.processBA, secret, iv, "UNIT000102026121"));
        // A key that differs only in its last character makes decryption throw.
        assertThrows(Exception.class, () -> encryption.decryptstring(main.processBA, secret, iv, "UNIT000102026122"));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", encryption.md5hash(main.processBA, "abc"));
    }

    @Test
    public void anEncryptedFileGivesItsLinesAndAMissingOneIsLogged() throws Exception {
        String header = "13/12/2026 05:01:11";
        byte[] iv = "13120501".getBytes();
        String body = encryption.encryptstring(main.processBA, "line one\r\nline two", iv, "202612Time050111");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header.getBytes());
        // The file is the plain header followed by the raw bytes of the Base64 ciphertext.
        file.write(Base64.getDecoder().decode(body));
        File dir = host.app.getFilesDir();
        Files.write(new File(dir, "lines.enc").toPath(), file.toByteArray());
        // The CR LF in the plain text splits it into two lines.
        assertArrayEquals(new String[] {"line one", "line two"}, encryption.decryptfiletolines(main.processBA, "lines.enc", dir.toString()));
        // A missing file gives an empty array instead of throwing, and "decfile: " is logged.
        assertEquals(0, encryption.decryptfiletolines(main.processBA, "missing.enc", dir.toString()).length);
        assertTrue(host.errorLog(), host.errorLog().contains("decfile: "));
    }

    @Test
    public void smsStatusAndLogMessagesFromAnActivityOrAService() throws Exception {
        textfunctions._pe_smssentstatus(main.processBA, true, "", "", null);
        assertEquals("OK", textfunctions._smsstatus);
        textfunctions._pe_smssentstatus(main.processBA, false, "1", "no service", null);
        assertEquals("Failed", textfunctions._smsstatus);
        textfunctions._logmessage(main.mostCurrent.activityBA, "from the activity");
        // The BA from adstarter stands for the service side.
        textfunctions._logmessage(adstarter.processBA, "from a service");
        assertTrue(host.errorLog().contains("from the activity"));
        assertTrue(host.errorLog().contains("from a service"));
    }
}
