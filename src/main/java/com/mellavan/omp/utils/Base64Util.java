package com.mellavan.omp.utils;

import android.util.Base64;

/**
 * Base64 text of keys and ciphertext for AndroidRSAUtil: decoding takes line breaks, encoding writes none.
 */
public class Base64Util {

    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    public static String encode(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }
}
