package com.misario.pki.certman.model;

import com.misario.pki.certman.model.script.Script;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the "settings" collection. The controllers use only the document whose version equals
 * VERSION, ignoring case.
 */
@Getter
@Setter
@Document(collection = "settings")
public class CertManSettings {
    /**
     * New documents are stamped with this value. Changing it hides documents saved under the old
     * value from the settings endpoints.
     */
    public static String VERSION = "1.0";
    public static boolean CERT_LIMIT = false;
    public static long NUM_CERT_LIMIT = 1000;

    /**
     * These are the values stored in usersCanSeeCerts.
     */
    public static int USERS_SEE_OWN_CERTS = 0;          // User can only see the certs they have requested themselves
    public static int USERS_SEE_TEAMS_CERTS = 1;        // User can see the certs issued to their team
    public static int USERS_SEE_ALL_CERTS = 2;          // User can see all certs

    public static int ENCRYPTION_KEY_VERSION_1 = 1;     // 1st Key generation
    public static int ENCRYPTION_KEY_VERSION_2 = 2;     // 2nd Key generation

    @Id private String id;
    private String version = CertManSettings.VERSION;
    /**
     * Timeouts are in milliseconds. An update carrying 0 keeps the current value.
     */
    private int templateRequestTimeoutMilliSecs = 30000;
    private int certRequestTimeoutMilliSecs = 30000;
    private int responsePollIntervalMilliSecs = 500;
    private String encryptionKeyUnderMaster;
    private int encryptionKeyVersion = ENCRYPTION_KEY_VERSION_1;
    /**
     * 3 * 3600 = 10800 seconds.
     */
    private int apiKeyTotalLifetimeSecs = 3 * 3600; // Default to 3 hours
    private int apiKeyInactiveTimeoutSecs = 900;    // Default to 15 mins
    private String jwtSecretUnderMaster;

    /**
     * This defaults to 0. An update changes it only when the value is non-null.
     */
    private int privateKeyRetentionPeriodMinutes;

    // Certificate visibility and revocation
    private int usersCanSeeCerts = USERS_SEE_OWN_CERTS;
    /**
     * The field is boxed so a request can leave it out. The controller stores null as false.
     */
    private Boolean usersCanRevokeOthers = false;

    // Login failure handling
    private int maxUserFailedPasswordAttempts = 5;
    private int failedAdminLoginDelaySecs = 60;

    // Password Policies
    private int passwordMinChars = 6;
    private int passwordMinNumbers = 0;
    private int passwordMinUpperCase = 0;
    private int passwordMinLowerCase = 0;
    private int passwordMinSpecialChars = 0;

    // Script Processors
    private Map<String, String> scriptProcessors = new HashMap<>(Script.DEFAULT_SCRIPT_PROCESSORS);
    private String scriptPath = "scripts/work";
    private int scriptSyncLimitSeconds = 5;
    private int scriptTotalLimitSeconds = 60;

    // Configurable system URL
    private String systemUrl = "https://127.0.0.1/certdog";
}
