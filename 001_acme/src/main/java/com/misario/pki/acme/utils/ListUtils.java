/*
 * Copies a string list into a new array; a null list throws.
 */
package com.misario.pki.acme.utils;

import java.util.List;

public class ListUtils {

    public static String[] ListToStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }
}
