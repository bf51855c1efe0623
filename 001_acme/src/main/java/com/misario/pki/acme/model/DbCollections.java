/*
 * Collection names that the stored model classes pass to @Document, so each entity type has its
 * own named collection. Changing a value here points the code at a different collection and leaves
 * existing data in the old one.
 */
package com.misario.pki.acme.model;

public class DbCollections {
    public static final String USERS = "users";
    public static final String LOGS = "logs";
    public static final String SETTINGS = "settings";
    public static final String EMAIL_QUEUE = "emailqueue";
    public static final String ACME_ACCOUNTS = "acmeaccounts";
    public static final String ACME_AUTHORIZATIONS = "acmeauthorizations";
    public static final String ACME_FINALIZES = "acmefinalizes";
    public static final String ACME_CHALLENGES = "acmechallenges";
    public static final String ACME_CERTIFICATES = "acmecertificates";
    public static final String ACME_ORDERS = "acmeorders";
    public static final String ACME_NONCES = "acmenonces";
    public static final String ACME_CONFIG = "acmeconfig";
    public static final String ACME_EXTERNAL_ACCOUNT_BINDING = "acmeexternalaccountbinding";
}
