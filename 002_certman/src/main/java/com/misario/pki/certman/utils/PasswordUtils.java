/*
 * Builds a password of the asked length by drawing each character on its own from a fixed
 * 57-character alphabet, using one shared SecureRandom.
 */
package com.misario.pki.certman.utils;

import java.security.SecureRandom;

public class PasswordUtils {

    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Letters and digits only (no look-alikes such as O/0 or l/1), so the password can be typed
     * and passed on a command line as it is.
     */
    public static String GenerateRandomPassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(57) gives an index from 0 to 56 with equal odds; a length of 0 gives an
            // empty string.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
