/*
 * Maps a settings document from MongoDB to Java through Spring Data and gives callers only the
 * encryption key version and the key string held under the master key. Fields without accessors
 * are still filled from the stored document by the mapper.
 */
package com.misario.pki.ocspresponder.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Entity object for System Settings
 */

@Document(collection = DbCollections.SETTINGS)
public class CertManSettings
{
    /**
     * These are the values that encryptionKeyVersion is compared against. Version 1 is also the
     * field's starting value.
     */
    public static int ENCRYPTION_KEY_VERSION_1 = 1;
    public static int ENCRYPTION_KEY_VERSION_2 = 2;

    @Id
    private String id;
    private String version;
    /**
     * A stored settings document without this field reads back as version 1, because the mapper
     * leaves absent fields at their initialised value.
     */
    private int encryptionKeyVersion = ENCRYPTION_KEY_VERSION_1;
    private int templateRequestTimeoutMilliSecs;
    private int certRequestTimeoutMilliSecs;
    private int responsePollIntervalMilliSecs;
    private String encryptionKeyUnderMaster;
    private int apiKeyTotalLifetimeSecs;
    private int apiKeyInactiveTimeoutSecs;
    private String jwtSecretUnderMaster;
    private int privateKeyRetentionPeriodMinutes;
    private int usersCanSeeCerts;
    private int maxUserFailedPasswordAttempts;
    private int failedAdminLoginDelaySecs;
    private int passwordMinChars;
    private int passwordMinNumbers;
    private int passwordMinUpperCase;
    private int passwordMinLowerCase;
    private int passwordMinSpecialChars;

    public int getEncryptionKeyVersion() {
        return encryptionKeyVersion;
    }
    /**
     * Returns the string exactly as stored. No decoding happens in this class.
     */
    public String getEncryptionKeyUnderMaster() {
        return encryptionKeyUnderMaster;
    }
    public void setEncryptionKeyUnderMaster(String encryptionKeyUnderMaster) {
        this.encryptionKeyUnderMaster = encryptionKeyUnderMaster;
    }
}
