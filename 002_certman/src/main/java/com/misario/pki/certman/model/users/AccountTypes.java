/*
 * Maps integer account type codes to display names; only codes 0, 1 and 2 are named, and any other
 * value yields "Unknown".
 */
package com.misario.pki.certman.model.users;

public class AccountTypes {

    public static final int LOCAL = 0;
    public static final int ACTIVEDIRECTORY = 1;
    public static final int OAUTH = 2;

    public static String name(int accountType) {
        switch (accountType) {
            case LOCAL:
                return "Local";
            case ACTIVEDIRECTORY:
                return "Active Directory";
            case OAUTH:
                return "OAuth";
            default:
                return "Unknown";
        }
    }
}
