/*
 * Immutable event carrying the previous and the new system URL.
 */
package com.misario.pki.certman.event;

public record SystemUrlChangedEvent (String oldUrl, String newUrl) {
}
