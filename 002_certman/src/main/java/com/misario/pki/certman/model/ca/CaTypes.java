/*
 * Turns the numeric caType of an issuer into a display name; for example, 3 gives "EJBCA" and 0
 * gives "Local CA".
 */
package com.misario.pki.certman.model.ca;

/**
 * The issuer kinds CertAuthority.caType can hold.
 */
public class CaTypes {
    /**
     * Any other value gives "Unknown".
     */
    public static String getNameFromId(int caType) {
        switch (caType) {
            case 0: return "Local CA";
            case 1: return "Microsoft CA";
            case 2: return "DigiCert";
            case 3: return "EJBCA";
            default: return "Unknown";
        }
    }
}
