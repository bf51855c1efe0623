/*
 * Serves the admin REST endpoints that read and partly update the one settings record whose
 * version matches CertManSettings.VERSION, and that report server details. The read and the update
 * both load every stored settings record and act on the first one whose version equals the current
 * version, ignoring case. The update publishes a SystemUrlChangedEvent with the old and new URL,
 * merges the request into the stored record, saves it and logs the saved state. getServerDetails
 * gets the system URL through getSettings, so it fails with 404 in the same cases getSettings
 * does.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.event.SystemUrlChangedEvent;
import com.misario.pki.certman.model.APIVersion;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.script.Script;
import com.misario.pki.certman.model.users.api.CertManSettingsApi;
import com.misario.pki.certman.model.utils.ServerDetailsApi;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/admin/settings")
public class SettingsController {
    @Autowired
    SettingsRepository settingsRepo;

    @Autowired
    ServletContext context;

    @Autowired
    ApplicationEventPublisher publisher;

    @GetMapping("")
    @Operation(summary = "Get the current settings", hidden = false )
    public CertManSettingsApi getSettings() {
        // Every settings record is loaded and checked in store order. If several match the current
        // version, only the first is returned.
        List<CertManSettings> settings = settingsRepo.findAll();

        for (CertManSettings s : settings) {
            if (s.getVersion().compareToIgnoreCase(CertManSettings.VERSION) == 0) {
                return new CertManSettingsApi(s);
            }
        }

        // Reached when no stored record matches; for example, if only a record with version "0.9"
        // exists, the caller gets 404 with this message.
        throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                "The current settings version is: " + CertManSettings.VERSION + " but no settings with that version were available");
    }

    /**
     * A zero in the request means "not supplied". With current 900 and updated 0 the result is
     * 900; with updated 600 it is 600. Fields merged this way therefore can never be set to zero
     * through the update endpoint.
     */
    private int getUpdatedValue(int currentValue, int updatedValue) {
        return updatedValue != 0 ? updatedValue: currentValue;
    }

    @Operation(summary = "Update the current settings", hidden = false )
    @PatchMapping("/update")
    public CertManSettingsApi updateSettings(@RequestBody CertManSettingsApi updatedSetts) {
        List<CertManSettings> settings = settingsRepo.findAll();

        for (CertManSettings currSetts : settings) {
            if (currSetts.getVersion().compareToIgnoreCase(CertManSettings.VERSION) == 0) {

                // The event is published on every matching update, even when the URL is unchanged.
                // It goes out before any field is changed or saved, so it carries the stored URL
                // as the old value.
                publisher.publishEvent(new SystemUrlChangedEvent(currSetts.getSystemUrl(), updatedSetts.getSystemUrl()));

                // Update the existing setts with the provided update
                currSetts.setSystemUrl(updatedSetts.getSystemUrl());
                currSetts.setApiKeyInactiveTimeoutSecs(getUpdatedValue(currSetts.getApiKeyInactiveTimeoutSecs(), updatedSetts.getApiKeyInactiveTimeoutSecs()));
                currSetts.setApiKeyTotalLifetimeSecs(getUpdatedValue(currSetts.getApiKeyTotalLifetimeSecs(), updatedSetts.getApiKeyTotalLifetimeSecs()));
                currSetts.setCertRequestTimeoutMilliSecs(getUpdatedValue(currSetts.getCertRequestTimeoutMilliSecs(), updatedSetts.getCertRequestTimeoutMilliSecs()));
                currSetts.setResponsePollIntervalMilliSecs(getUpdatedValue(currSetts.getResponsePollIntervalMilliSecs(), updatedSetts.getResponsePollIntervalMilliSecs()));
                currSetts.setTemplateRequestTimeoutMilliSecs(getUpdatedValue(currSetts.getTemplateRequestTimeoutMilliSecs(), updatedSetts.getTemplateRequestTimeoutMilliSecs()));

                // Certificate visibility and revocation
                currSetts.setUsersCanSeeCerts(updatedSetts.getUsersCanSeeCerts());
                // A null in the request becomes false rather than keeping the stored value.
                // usersCanSeeCerts above is copied as given.
                currSetts.setUsersCanRevokeOthers(updatedSetts.getUsersCanRevokeOthers() == null ? false : updatedSetts.getUsersCanRevokeOthers());

                // Login failure handling
                currSetts.setFailedAdminLoginDelaySecs(getUpdatedValue(currSetts.getFailedAdminLoginDelaySecs(), updatedSetts.getFailedAdminLoginDelaySecs()));
                currSetts.setMaxUserFailedPasswordAttempts(getUpdatedValue(currSetts.getMaxUserFailedPasswordAttempts(), updatedSetts.getMaxUserFailedPasswordAttempts()));

                // Password Policy
                currSetts.setPasswordMinChars(updatedSetts.getPasswordMinChars());
                // Unlike the timeouts, the password policy values skip getUpdatedValue, so a zero
                // in the request sets that minimum to zero.
                currSetts.setPasswordMinNumbers(updatedSetts.getPasswordMinNumbers());
                currSetts.setPasswordMinLowerCase(updatedSetts.getPasswordMinLowerCase());
                currSetts.setPasswordMinUpperCase(updatedSetts.getPasswordMinUpperCase());
                currSetts.setPasswordMinSpecialChars(updatedSetts.getPasswordMinSpecialChars());

                // Private Key Retention
                if (updatedSetts.getPrivateKeyRetentionPeriodMinutes() != null) {
                    // A null retention period leaves the stored value unchanged.
                    currSetts.setPrivateKeyRetentionPeriodMinutes(updatedSetts.getPrivateKeyRetentionPeriodMinutes());
                }

                // Script Processors
                if (updatedSetts.getScriptProcessors() != null) {
                    // Only keys listed in Script.SCRIPT_TYPES are copied; any other keys in the
                    // request are ignored. Stored entries whose type is absent from the request
                    // keep their current processor.
                    Script.SCRIPT_TYPES.forEach(scriptType -> {
                        if (updatedSetts.getScriptProcessors().containsKey(scriptType)) {
                            currSetts.getScriptProcessors().put(scriptType, updatedSetts.getScriptProcessors().get(scriptType));
                        }
                    });
                }
                // The script path and both time limits are copied without a null or zero check, so
                // the request must carry the values to keep.
                currSetts.setScriptPath(updatedSetts.getScriptPath());
                currSetts.setScriptSyncLimitSeconds(updatedSetts.getScriptSyncLimitSeconds());
                currSetts.setScriptTotalLimitSeconds(updatedSetts.getScriptTotalLimitSeconds());

                // Save to the database
                CertManSettingsApi settingsApi = new CertManSettingsApi(settingsRepo.save(currSetts));
                // Logs the record as saved, which can differ from the request where the merge
                // rules above kept stored values.
                KLogger.Write("Settings were updated to " + DataUtils.ObjectToJsonString(settingsApi), KLogger.LOG_LEVEL_INFO);
                // The response is built from the saved entity, so the caller sees the merged
                // values, not its own input.
                return settingsApi;
            }
        }

        // When no record matches the current version, nothing is saved or published and the
        // request body is returned unchanged, with no error.
        return updatedSetts;
    }

    @Operation(summary = "Returns the server details e.g. System URL, file location", hidden = false )
    @GetMapping("/serverdetails")
    public ServerDetailsApi getServerDetails() {
        ServerDetailsApi serverDetails = new ServerDetailsApi();

        String localDir = context.getRealPath("");
        // Removes the webapps/certdog#api segment, joined with the platform separator, wherever it
        // occurs. With "/" as separator, "/opt/srv/webapps/certdog#api/" becomes "/opt/srv".
        localDir = localDir.replace(File.separator + "webapps" + File.separator + "certdog#api" + File.separator, "");
        serverDetails.setLocalDir(localDir);
        // The version string comes from APIVersion's constants, such as "1.17.0".
        serverDetails.setVersion(new APIVersion().getVersion());
        serverDetails.setSystemUrl(getSettings().getSystemUrl());

        return serverDetails;
    }

}
