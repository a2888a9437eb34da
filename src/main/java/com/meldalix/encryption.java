/*
 * Static helpers for Triple DES (DESede) in CBC mode with PKCS5 padding, plus an MD5 digest, where
 * keys come from ASCII strings and Base64 carries ciphertext as text. decryptfiletolines reads a
 * whole file, builds the IV and key from its 19-byte header, passes the rest to decryptbytes and
 * splits the plaintext into lines. Each call builds its own cipher objects, so no state is shared
 * between calls. The decrypt helpers record a failure as the last exception and rethrow it, while
 * the file reader logs it through main instead.
 */
package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.agraham.encryption.Base64;
import anywheresoftware.b4a.agraham.encryption.CipherWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.streams.File;

public class encryption {
    private static encryption mostCurrent = new encryption();
    public Common __c = null;
    public main _main = null;
    public adstarter _adstarter = null;
    public adsbluetoothservice _adsbluetoothservice = null;
    public httputils2service _httputils2service = null;
    public statemanager _statemanager = null;
    public textfunctions _textfunctions = null;
    public atpfunctions _atpfunctions = null;
    public astreamreceiver _astreamreceiver = null;
    public icons _icons = null;
    public setimage _setimage = null;

    public static Object getObject() {
        // Always throws, because every helper here is static and callers never need an instance.
        throw new RuntimeException("Code module does not support this method.");
    }

    public static String logEvent(final BA ba, String s) throws Exception {
        // Hands the text to main's AddToELog, preferring processBA when one is set, and always
        // returns an empty string.
        Common.CallSubNew2(ba.processBA != null ? ba.processBA : ba, main.getObject(), "AddToELog", s);
        return "";
    }

    /**
     * Expects Base64 input and an IV of 8 bytes, the DES block size that CBC needs. A bad key, IV
     * or ciphertext is stored as the last exception and then rethrown to the caller.
     */
    public static String decryptstring(final BA ba, String in, byte[] iv, String key) throws Exception {
        String out = "";
        CipherWrapper.KeyGeneratorWrapper kw = new CipherWrapper.KeyGeneratorWrapper();
        CipherWrapper cw = new CipherWrapper();
        Base64 b64 = new Base64();
        ByteConverter bc = new ByteConverter();
        try {
            cw.Initialize("DESEDE/CBC/PKCS5Padding");
            cw.setInitialisationVector(iv);
            kw.Initialize("DESEDE");
            kw.KeyFromBytes(bc.StringToBytes(key, "ASCII"));
            out = bc.StringFromBytes(cw.Decrypt(b64.DecodeStoB(in), kw.getKey(), true), "ASCII");
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            throw e;
        }
        return out;
    }

    public static String[] decryptfiletolines(final BA ba, String fn, String folder) throws Exception {
        String[] decryptedLines = new String[0];
        try {
            ByteConverter bc = new ByteConverter();
            File.OutputStreamWrapper out = new File.OutputStreamWrapper();
            // The byte buffer starts empty and grows as Copy2 writes, so the whole file ends up in
            // memory.
            out.InitializeToBytesArray(0);
            File.Copy2(File.OpenInput(folder, fn).getObject(), out.getObject());
            byte[] fileBytes = out.ToBytesArray();
            out.Close();
            // The first 19 ASCII bytes form a header from which the IV and the key are built
            byte[] headerBytes = new byte[19];
            bc.ArrayCopy(fileBytes, 0, headerBytes, 0, 19);
            String header = bc.StringFromBytes(headerBytes, "ASCII");
            // A file shorter than 19 bytes gives a negative length here. That exception is caught
            // below, and the call returns zero lines.
            byte[] bytesToDecrypt = new byte[(fileBytes.length - 19)];
            bc.ArrayCopy(fileBytes, 19, bytesToDecrypt, 0, fileBytes.length - 19);
            byte[] iv = new byte[8];
            // The IV takes header characters 0, 1, 3, 4, 11, 12, 14 and 15, one byte each.
            iv[0] = (byte) Common.Asc(BA.ObjectToChar(header.substring(0, 1)));
            iv[1] = (byte) Common.Asc(BA.ObjectToChar(header.substring(1, 2)));
            iv[2] = (byte) Common.Asc(BA.ObjectToChar(header.substring(3, 4)));
            iv[3] = (byte) Common.Asc(BA.ObjectToChar(header.substring(4, 5)));
            iv[4] = (byte) Common.Asc(BA.ObjectToChar(header.substring(11, 12)));
            iv[5] = (byte) Common.Asc(BA.ObjectToChar(header.substring(12, 13)));
            iv[6] = (byte) Common.Asc(BA.ObjectToChar(header.substring(14, 15)));
            iv[7] = (byte) Common.Asc(BA.ObjectToChar(header.substring(15, 16)));
            StringBuilder key = new StringBuilder().append(header.substring(6, 10)).append(header.substring(3, 5)).append("Time").append(header.substring(11, 13)).append(header.substring(14, 16));
            String decrypted = decryptbytes(ba, bytesToDecrypt, iv, key.append(header.substring(17, 19)).toString());
            // The text splits only on CR followed by LF, so a lone LF or CR stays inside a line.
            decryptedLines = Regex.Split(BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)), decrypted);
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            // Any failure is logged with a "decfile: " prefix instead of being thrown, so callers
            // get the empty array from the start of the method.
            logEvent(ba, "decfile: " + Common.LastException(ba).getMessage());
        }
        return decryptedLines;
    }

    /**
     * This is the same as decryptstring, except the ciphertext arrives as raw bytes and is not
     * Base64-decoded first.
     */
    public static String decryptbytes(final BA ba, byte[] in, byte[] iv, String key) throws Exception {
        String out = "";
        CipherWrapper.KeyGeneratorWrapper kw = new CipherWrapper.KeyGeneratorWrapper();
        CipherWrapper cw = new CipherWrapper();
        ByteConverter bc = new ByteConverter();
        try {
            cw.Initialize("DESEDE/CBC/PKCS5Padding");
            cw.setInitialisationVector(iv);
            kw.Initialize("DESEDE");
            kw.KeyFromBytes(bc.StringToBytes(key, "ASCII"));
            out = bc.StringFromBytes(cw.Decrypt(in, kw.getKey(), true), "ASCII");
        } catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            throw e;
        }
        return out;
    }

    /**
     * Holds no process globals, so it does nothing and returns an empty string.
     */
    public static String _process_globals() throws Exception {
        return "";
    }

    /**
     * This reverses decryptstring: the result decrypts back to the input when given the same IV
     * and key. Unlike the decrypt helpers, it has no catch, so exceptions pass up without being
     * recorded.
     */
    public static String encryptstring(final BA ba, String in, byte[] iv, String key) throws Exception {
        CipherWrapper.KeyGeneratorWrapper kw = new CipherWrapper.KeyGeneratorWrapper();
        CipherWrapper cw = new CipherWrapper();
        Base64 b64 = new Base64();
        ByteConverter bc = new ByteConverter();
        cw.Initialize("DESEDE/CBC/PKCS5Padding");
        cw.setInitialisationVector(iv);
        kw.Initialize("DESEDE");
        kw.KeyFromBytes(bc.StringToBytes(key, "ASCII"));
        byte[] buf = cw.Encrypt(bc.StringToBytes(in, "ASCII"), kw.getKey(), true);
        return b64.EncodeBtoS(buf, 0, buf.length);
    }

    /**
     * The text is hashed as UTF-8, unlike the ASCII used by the cipher helpers. The 16-byte digest
     * becomes 24 Base64 characters, because 16 bytes make 6 groups of 3 with padding.
     */
    public static String md5hash(final BA ba, String in) throws Exception {
        ByteConverter bc = new ByteConverter();
        Base64 b64 = new Base64();
        CipherWrapper.MessageDigestWrapper messageDigestWrapper = new CipherWrapper.MessageDigestWrapper();
        byte[] hash = messageDigestWrapper.GetMessageDigest(bc.StringToBytes(in, "utf-8"), "MD5");
        return b64.EncodeBtoS(hash, 0, hash.length);
    }
}
