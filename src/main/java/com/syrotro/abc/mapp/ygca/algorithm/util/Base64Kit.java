/*
 * Encodes bytes as a padded string with the standard java.util.Base64 alphabet.
 */
package com.syrotro.abc.mapp.ygca.algorithm.util;

import java.util.Base64;

/**
 * Base64编码工具
 */
public class Base64Kit {

    public static String toBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
