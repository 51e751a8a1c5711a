package com.gallavio.util;

import java.nio.charset.Charset;

/**
 * Base64 (RFC 4648, no line breaks).
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    /**
     * @return the decoded bytes as text in the given charset
     */
    public static String decode(String data, String charset) {
        return new String(decode(data), Charset.forName(charset));
    }
}
