/*
 * Collection names used by the @Document annotations; changing a value changes where that entity
 * is read and written.
 */
package com.misario.pki.ocspresponder.model;

public class DbCollections
{
    public final static String KEYSTORES = "keystores";
    public final static String OCSP_CONFIGS = "ocspconfigs";
    public final static String LOCAL_CA_REVOKED_CERTS = "localcarevokedcerts";
    public final static String LOGS = "logs";
    public final static String SETTINGS = "settings";
    public final static String ISSUED_SERIAL_NUMS = "issuedserialnums";
}
