// Stand-in for the Base64 class of agraham's Encryption library, on java.util.Base64.
package anywheresoftware.b4a.agraham.encryption;

public class Base64 {
    public String EncodeBtoS(byte[] data, int offset, int length) {
        return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length));
    }

    public byte[] DecodeStoB(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
