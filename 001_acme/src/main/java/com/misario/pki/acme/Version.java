package com.misario.pki.acme;

public class Version {
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 2;
    public static final int REVISION_NUM = 0;

    /**
     * Get the version string
     * @return the version
     */
    public static String GetValue(){
        // Joins the three parts with dots, giving "1.2.0".
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION_NUM;
    }
}
