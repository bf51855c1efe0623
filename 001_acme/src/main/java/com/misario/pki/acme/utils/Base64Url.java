/*
 * Base64url without '=' padding, e.g. 16 bytes give 22 characters.
 */
package com.misario.pki.acme.utils;

import java.util.Base64;

public class Base64Url {

    public static String encodeToStringNoPadding(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
