package com.misario.pki.ocspresponder.model;

/**
 * Constants for the status source location
 */

public class StatusSourceLocation
{
    /**
     * These values are stored in OcspConfig documents, and 0 is also what an absent field reads
     * as; renumbering them changes what existing configs mean.
     */
    public static final int DATABASE = 0;
    public static final int CRLFILE = 1;
    public static final int CRLURL = 2;
    public static final int CRLLDAP = 3;
}
