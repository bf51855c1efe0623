/*
 * Renaming a constant changes the stored and sent status value.
 */
package com.misario.pki.acme.utils;

/**
 * Status values as stored and sent (lower case, used through name()).
 */
public enum AcmeStatus {
    pending,
    processing,
    valid,
    invalid,
    ready
}
