/*
 * Holds the database collection names as string constants, so code naming a collection shares one
 * spelling of it. The values are the names actually stored in the database. Changing a value
 * points code at a different collection and leaves documents written under the old name where they
 * are.
 */
package com.misario.pki.certman.model;

public class DbCollections {
    public static final String TEMPLATES_NOTIFY_REQ = "mstemplatesnotifyreq";
    public static final String TEMPLATES_NOTIFY_RESP = "mstemplatesnotifyresp";
    public static final String TEMPLATES = "mstemplates";
    public static final String CERTS_NOTIFY_REQ = "certsnotifyreq";
    public static final String CERTIFICATES_REQ_MSGS = "certificaterequestmsgs";
    public static final String CERTIFICATES = "certificates";
    public static final String CERTIFICATE_REQUESTS = "certificaterequests";
    public static final String CERT_SEARCHES = "certificatesearches";
    /**
     * Constant names and stored names differ here and for several others: CAS is stored as
     * certissuers, CREDENTIALS as cacredentials and AGENTS as caagents. Search by value when
     * tracing data in the database.
     */
    public static final String CAS = "certissuers";
    public static final String DELETED_CAS = "deletedcertissuers";
    public static final String CREDENTIALS = "cacredentials";
    public static final String AGENTS = "caagents";
    public static final String SETTINGS = "settings";
    public static final String EMAIL_SETTINGS = "emailsettings";
    public static final String EMAIL_QUEUE = "emailqueue";
    public static final String USERS = "users";
    public static final String LOGS = "logs";
    public static final String TOKENS = "tokens";
    public static final String API_TOKENS = "apitokens";
    public static final String REVOKED_API_TOKENS = "revokedapitokens";
    public static final String GENERATORS = "generators";
    public static final String LOCAL_CA = "localca";
    public static final String DELETED_LOCAL_CA = "deletedlocalca";
    public static final String LOCAL_CA_PROFILES = "localcaprofiles";
    public static final String LOCAL_CA_REVOKED_CERTS = "localcarevokedcerts";
    public static final String CERT_KEYSTORES = "certkeystores";
    public static final String KEYSTORES = "keystores";
    public static final String DELETED_KEYSTORES = "deletedkeystores";
    public static final String TEAMS = "teams";
    public static final String AD_SETTINGS = "adsettings";
    public static final String OCSP_CONFIGS = "ocspconfigs";
    public static final String SCEP_CONFIGS = "scepconfigs";
    public static final String SCEP_SECRETS = "scepsecrets";
    public static final String SCEP_TRUSTED_CERTS = "sceptrustedcerts";
    public static final String DN_RESTRICTIONS = "dnrestrictions";
    public static final String ISSUED_SERIAL_NUMS = "issuedserialnums";
    public static final String LAST_SERIAL_NUMS = "lastserialnums";
    public static final String WORKFLOWS = "workflows";
    public static final String APPROVALS = "approvals";
    public static final String DASHBOARD_SETTINGS = "dashboardsettings";
    public static final String ACME_CONFIG = "acmeconfig";
    public static final String ACME_EXTERNAL_ACCOUNT_BINDING = "acmeexternalaccountbinding";
    public static final String ACME_ACCOUNTS = "acmeaccounts";
    public static final String SCRIPTS = "scripts";
    public static final String TASKS = "tasks";
    /**
     * TASKS and TASK_LOCKS are separate collections, so documents in one are not removed by
     * clearing the other.
     */
    public static final String TASK_LOCKS = "tasklocks";
}
