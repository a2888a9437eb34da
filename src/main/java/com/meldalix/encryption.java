package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.agraham.encryption.Base64;
import anywheresoftware.b4a.agraham.encryption.CipherWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.streams.File;

import java.util.Arrays;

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
        throw new RuntimeException("Code module does not support this method.");
    }

    public static String logEvent(final BA ba, String s) throws Exception {
        Common.CallSubNew2(ba.processBA != null ? ba.processBA : ba, main.getObject(), "AddToELog", s);
        return "";
    }

    public static String decryptstring(final BA ba, String in, byte[] iv, String key) throws Exception {
        String out = "";
        anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyGeneratorWrapper kw = new anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyGeneratorWrapper();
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
        Arrays.fill(decryptedLines, "");
        try {
            ByteConverter bc = new ByteConverter();
            File.OutputStreamWrapper out = new File.OutputStreamWrapper();
            out.InitializeToBytesArray(0);
            File.Copy2(File.OpenInput(folder, fn).getObject(), out.getObject());
            byte[] b = out.ToBytesArray();
            out.Close();
            // The first 19 ASCII bytes form a header from which the IV and the key are built
            byte[] ivRaw = new byte[19];
            bc.ArrayCopy(b, 0, ivRaw, 0, 19);
            String ivString = bc.StringFromBytes(ivRaw, "ASCII");
            byte[] bytesToDecrypt = new byte[(b.length - 19)];
            bc.ArrayCopy(b, 19, bytesToDecrypt, 0, b.length - 19);
            byte[] b2 = new byte[8];
            b2[0] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(0, 1)));
            b2[1] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(1, 2)));
            b2[2] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(3, 4)));
            b2[3] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(4, 5)));
            b2[4] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(11, 12)));
            b2[5] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(12, 13)));
            b2[6] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(14, 15)));
            b2[7] = (byte) Common.Asc(BA.ObjectToChar(ivString.substring(15, 16)));
            StringBuilder append = new StringBuilder().append(ivString.substring(6, 10)).append(ivString.substring(3, 5)).append("Time").append(ivString.substring(11, 13)).append(ivString.substring(14, 16));
            String decrypted = decryptbytes(ba, bytesToDecrypt, b2, append.append(ivString.substring(17, 19)).toString());
            decryptedLines = Regex.Split(BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)), decrypted);
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logEvent(ba, "decfile: " + Common.LastException(ba).getMessage());
        }
        return decryptedLines;
    }

    public static String decryptbytes(final BA ba, byte[] in, byte[] iv, String key) throws Exception {
        String out = "";
        anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyGeneratorWrapper kw = new anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyGeneratorWrapper();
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

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String encryptstring(final BA ba, String in, byte[] iv, String key) throws Exception {
        anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyGeneratorWrapper kw = new anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyGeneratorWrapper();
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

    public static String md5hash(final BA ba, String in) throws Exception {
        ByteConverter bc = new ByteConverter();
        Base64 b64 = new Base64();
        anywheresoftware.b4a.agraham.encryption.CipherWrapper.MessageDigestWrapper messageDigestWrapper = new anywheresoftware.b4a.agraham.encryption.CipherWrapper.MessageDigestWrapper();
        byte[] hash = messageDigestWrapper.GetMessageDigest(bc.StringToBytes(in, "utf-8"), "MD5");
        return b64.EncodeBtoS(hash, 0, hash.length);
    }
}
