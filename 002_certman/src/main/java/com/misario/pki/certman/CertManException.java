/*
 * Checked exception built from a message only, with no chained cause.
 */
package com.misario.pki.certman;

/**
 * Checked exception for the API's own failures (settings, crypto, IP checks); the message is shown to the caller.
 */
public class CertManException extends Exception {
    public CertManException(String message) {
        super(message);
    }
}
