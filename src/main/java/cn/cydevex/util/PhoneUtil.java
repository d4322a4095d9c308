package cn.cydevex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Input rules for phone numbers, passwords and text, and the password digests the account
 * requests send.
 */
public class PhoneUtil {
    private static final int PASSWORD_MIN = 6;
    private static final int PASSWORD_MAX = 20;
    private static final int PHONE_MIN = 5;
    private static final int PHONE_MAX = 15;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, e.g. "abc" gives "900150983cd24fb0d6963f7d28e17f72".
     * Used for the nonce key (password + nonce + mid).
     */
    public static String digest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(text.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form a password is sent and kept in: its digest, never the plain text. */
    public static String hashPassword(String password) {
        return digest(password == null ? "" : password);
    }

    /** 6 to 20 printable ASCII characters, no spaces. */
    public static boolean isValidPassword(String password) {
        if (password == null || password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < 0x21 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPasswordValid(String password) {
        return isValidPassword(password);
    }

    /** The stored form of a parent-control password: trimmed, and "" for none. */
    public static String normalize(String password) {
        return password == null ? "" : password.trim();
    }

    /** 5 to 15 digits (the national number, without the country code). */
    public static boolean isValidPhone(String phone) {
        if (phone == null || phone.length() < PHONE_MIN || phone.length() > PHONE_MAX) {
            return false;
        }
        for (int i = 0; i < phone.length(); i++) {
            if (!isDigit(phone.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPhoneNumber(String phone) {
        return isValidPhone(phone);
    }

    public static boolean isPhoneNumber(String phone) {
        return isValidPhone(phone);
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** A Chinese (CJK ideograph) character. */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /**
     * A character of an English word: a letter or digit that is not Chinese, or an apostrophe or
     * hyphen inside words like "don't" and "well-known".
     */
    public static boolean isWordChar(char c) {
        if (c == '\'' || c == '\u2019' || c == '-') {
            return true;
        }
        return Character.isLetterOrDigit(c) && !isChinese(c);
    }

    /** Length in bytes in the given charset, e.g. GBK counts a Chinese character as 2. */
    public static int getByteLength(String text, String charset) {
        if (text == null) {
            return 0;
        }
        try {
            return text.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            return text.getBytes(UTF_8).length;
        }
    }
}
