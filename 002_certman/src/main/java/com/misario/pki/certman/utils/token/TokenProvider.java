/*
 * Looks up a named token value from a source; null means unknown key.
 */
package com.misario.pki.certman.utils.token;

public interface TokenProvider<T> {
    String getToken(T source, String key);
}
