package com.dataeye.codec;

import android.util.Base64;

/**
 * Turns a record into text for prefs and files, and back (Base64, no cipher).
 */
public class Codec {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException when the text is not Base64. */
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }
}
