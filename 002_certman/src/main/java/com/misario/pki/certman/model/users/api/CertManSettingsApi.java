/*
 * Carries the system settings through the API. A new instance starts with defaults: 10-second
 * template and certificate request timeouts, a 500 ms poll interval, an 86400-second API key
 * lifetime with a 900-second inactivity timeout, five failed password attempts and six-character
 * passwords. The other constructor replaces each field with the value from a stored
 * CertManSettings and, where needed, fills in a default processor for each script type.
 */
package com.misario.pki.certman.model.users.api;

import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.script.Script;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class CertManSettingsApi {
    /**
     * Shared starting value for the version field of each new instance.
     */
    public static String VERSION = "1.0";

    @Getter
    @Setter
    private String version = VERSION;

    @Getter
    @Setter
    private int templateRequestTimeoutMilliSecs = 10000;

    @Getter
    @Setter
    private int certRequestTimeoutMilliSecs = 10000;

    @Getter
    @Setter
    private int responsePollIntervalMilliSecs = 500;

    @Getter
    @Setter
    private int apiKeyTotalLifetimeSecs = 86400;

    @Getter
    @Setter
    private int apiKeyInactiveTimeoutSecs = 900;

    @Getter
    @Setter
    private Integer privateKeyRetentionPeriodMinutes;

    @Getter
    @Setter
    private int usersCanSeeCerts = CertManSettings.USERS_SEE_OWN_CERTS;

    @Getter
    @Setter
    private Boolean usersCanRevokeOthers = false;

    @Getter
    @Setter
    private int maxUserFailedPasswordAttempts = 5;

    @Getter
    @Setter
    private int failedAdminLoginDelaySecs = 60;

    @Getter
    @Setter
    private  int passwordMinChars = 6;

    @Getter
    @Setter
    private  int passwordMinNumbers = 0;

    @Getter
    @Setter
    private  int passwordMinUpperCase = 0;

    @Getter
    @Setter
    private  int passwordMinLowerCase = 0;

    @Getter
    @Setter
    private  int passwordMinSpecialChars = 0;

//    Processor executable for each script type
    @Getter
    @Setter
    private Map<String, String> scriptProcessors;

//    Path to store scripts under
    @Getter
    @Setter
    private String scriptPath = "scripts";

//  Time limit for the immediate response from the script to an API request to execute it (in secs)
    @Getter
    @Setter
    private int scriptSyncLimitSeconds = 5;

//  Total time limit for a script run (in secs)
    @Getter
    @Setter
    private int scriptTotalLimitSeconds = 60;

    @Getter
    @Setter
    private String systemUrl;

    /**
     * Leaves every field at its default; scriptProcessors, systemUrl and
     * privateKeyRetentionPeriodMinutes have none and start null.
     */
    public CertManSettingsApi() {
    }

    /**
     * Assigns each of the fields from the stored settings, so none of the defaults above survive
     * this constructor.
     */
    public CertManSettingsApi(CertManSettings settings) {
        version = settings.getVersion();
        templateRequestTimeoutMilliSecs = settings.getTemplateRequestTimeoutMilliSecs();
        certRequestTimeoutMilliSecs = settings.getCertRequestTimeoutMilliSecs();
        responsePollIntervalMilliSecs = settings.getResponsePollIntervalMilliSecs();
        apiKeyTotalLifetimeSecs = settings.getApiKeyTotalLifetimeSecs();
        apiKeyInactiveTimeoutSecs = settings.getApiKeyInactiveTimeoutSecs();
        privateKeyRetentionPeriodMinutes = settings.getPrivateKeyRetentionPeriodMinutes();
        usersCanSeeCerts = settings.getUsersCanSeeCerts();
        usersCanRevokeOthers = settings.getUsersCanRevokeOthers();
        maxUserFailedPasswordAttempts = settings.getMaxUserFailedPasswordAttempts();
        failedAdminLoginDelaySecs = settings.getFailedAdminLoginDelaySecs();
        passwordMinChars = settings.getPasswordMinChars();
        passwordMinNumbers = settings.getPasswordMinNumbers();
        passwordMinUpperCase = settings.getPasswordMinUpperCase();
        passwordMinLowerCase = settings.getPasswordMinLowerCase();
        passwordMinSpecialChars = settings.getPasswordMinSpecialChars();
        // The field now refers to the very map object the getter returned, so the entries put
        // below go into that object; it must be non-null and mutable for that step.
        scriptProcessors = settings.getScriptProcessors();
        // Defaults are added only when the number of stored processors differs from the number of
        // script types: a stored {PowerShell: pwsh} has one entry against two, so Shell gains "sh"
        // while PowerShell keeps pwsh. A two-entry map is left as it is, whatever its keys.
        if (scriptProcessors.size() != Script.DEFAULT_SCRIPT_PROCESSORS.size()) {
            Script.SCRIPT_TYPES.forEach(scriptType -> {
                if (!scriptProcessors.containsKey(scriptType)) {
                    scriptProcessors.put(scriptType, Script.DEFAULT_SCRIPT_PROCESSORS.get(scriptType));
                }
            });
        }
        scriptPath = settings.getScriptPath();
        scriptSyncLimitSeconds = settings.getScriptSyncLimitSeconds();
        scriptTotalLimitSeconds = settings.getScriptTotalLimitSeconds();
        systemUrl = settings.getSystemUrl();
    }
}
