/*
 * Reports the API version as major, minor and revision numbers set from the class constants, and
 * as a dotted string.
 */
package com.misario.pki.certman.model;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class APIVersion {
    public final static int MAJOR_VERSION = 1;
    public final static int MINOR_VERSION = 17;
    public final static int REVISION_NUM = 0;

    private int majorVersion = MAJOR_VERSION;
    private int minorVersion = MINOR_VERSION;
    private int revision = REVISION_NUM;

    public APIVersion() {
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getRevision() {
        return revision;
    }

    public String getVersion() {
        // Joins the three parts with dots; with 1, 17 and 0 the result is "1.17.0".
        return majorVersion + "." + minorVersion + "." + revision;
    }

}
