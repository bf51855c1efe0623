/*
 * Static converters between bytes and standard Base64 or hex text.
 */
package com.misario.pki.acme.utils;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Conversions between binary data and its text forms. Hex is lower case.
 */
public class KConvert {

    public static byte[] B64StringToBytes(String b64) {
        // Standard alphabet: '-' or '_' throw IllegalArgumentException, and '=' padding is
        // optional.
        return Base64.getDecoder().decode(b64);
    }

    public static String ToBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String BytesToHexStr(byte[] data) {
        // No separators, e.g. bytes 0x0A 0xFF give 0aff.
        return HexFormat.of().formatHex(data);
    }
}
