/*
 * Helpers for building request strings: an HMAC-SHA1 digest of a message under a secret,
 * percent-encoding of a string's UTF-8 bytes, and replacement of a cache-busting placeholder with
 * a random number.
 */
package com.drarivex.shared.engine;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

    private static final String CACHE_BUSTER_MACRO = "[CACHEBUSTING]";

    public static byte[] encodeWithHMACSHA1(String message, String secret) {

        // Returns null instead of throwing when HmacSHA1 is unavailable or the key is rejected.
        byte[] bytes = null;
        try {
            bytes = encodeWithHMAC("HmacSHA1", message, secret);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static byte[] encodeWithHMAC(
            String algorithm, String message, String secret)
            throws NoSuchAlgorithmException, InvalidKeyException {

        Mac mac = Mac.getInstance(algorithm);
        // getBytes() with no charset uses the platform default encoding for both key and message.
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), algorithm);
        mac.init(secretKey);
        byte[] bytes = mac.doFinal(message.getBytes());
        return bytes;
    }

    /**
     * Encodes this string into one which can be passed safely in a URL.
     */
    public static String urlEncode(String string) {
        StringBuilder result = new StringBuilder();
        byte[] bs = string.getBytes(Charset.forName("UTF-8"));
        for (byte b : bs) {
            // Masking turns Java's signed byte into 0 to 255, so every byte of a multi-byte UTF-8
            // character is at least 128 and gets escaped.
            int ch = b & 0xFF;
            if (ch >= 128 || isUnsafe((char) ch)) {
                result.append('%');
                // Two hex digits from the UTF-8 byte value. Example: '?' (63) gives 3 and 15, so "%3F".
                result.append(toHex(ch / 16));
                result.append(toHex(ch % 16));
            } else {
                result.append((char) ch);
            }
        }
        return result.toString();
    }

    public static String urlCacheBustify(String string)
    {
        // One random value from 0 to 999998 is drawn per call and zero-padded to six digits, for
        // example 42 becomes "000042"; every placeholder in the string receives that same value.
        return string.replace(CACHE_BUSTER_MACRO, String.format("%06d", ((int) (Math.random() * 999999))));
    }

    private static char toHex(int ch) {
        // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F', for example 11 gives 'B'.
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private static boolean isUnsafe(char ch) {
        return ( ch > 128 || ch < 0 || " !*'();:@&=+$,/?%#[]".indexOf(ch) >= 0);
    }

}
