/*
 * Stand-in for the native request signer of the cn.cydevex core library (libstringkit, loaded
 * through JNI; not in the tree and served by no registry). NetworkClient signs each JSON post with
 * encodeMD5Native(body) and sends new String(result) as "sign". This replacement computes a plain
 * MD5 of the body's UTF-8 bytes and returns it as lowercase hex text, so the sign is md5hex(body).
 */
package cn.cydevex.jni;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringKit {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public byte[] encodeMD5Native(String text) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
        byte[] digest = md5.digest(text.getBytes(Charset.forName("UTF-8")));
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[2 * i] = HEX[(digest[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[digest[i] & 0xF];
        }
        return new String(out).getBytes(Charset.forName("US-ASCII"));
    }
}
