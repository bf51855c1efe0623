/*
 * Exposes admin REST endpoints under /admin/acme that pass each request straight to
 * AcmeConfigService. They cover three areas: ACME service configurations, their external account
 * binding (EAB) keys, and the ACME accounts registered against a service. The service supplies all
 * results. Only the config add, update and delete endpoints write log entries here.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.acme.AcmeConfig;
import com.misario.pki.certman.model.acme.api.AcmeAccountApi;
import com.misario.pki.certman.model.acme.api.AcmeExternalAccountBindingKeyApi;
import com.misario.pki.certman.model.acme.api.AcmeExternalAccountBindingKeyRequest;
import com.misario.pki.certman.service.AcmeConfigService;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/acme")
public class AcmeConfigController {

    @Autowired
    AcmeConfigService acmeConfigService;

    @Operation(summary = "Get all ACME Configs",
            hidden = false
    )
    @GetMapping("")
    public List<AcmeConfig> getAllAcmeConfigs() {
        return acmeConfigService.getAllAcmeConfigs();
    }

    @Operation(summary = "Get a specific ACME Config",
            hidden = false
    )
    @GetMapping("/{id}")
    public AcmeConfig getAcmeConfig(@PathVariable("id") String id) {
        return acmeConfigService.getAcmeConfig(id);
    }

    @Operation(summary = "Add an ACME config",
            hidden = false
    )
    @PostMapping("/add")
    public AcmeConfig addAcmeConfig(@RequestBody AcmeConfig acmeConfig) {
        AcmeConfig config = acmeConfigService.addAcmeConfig(acmeConfig);
        // Logs the ID from the config the service returns, since that object is the stored one.
        KLogger.Write("ACME Service '" + config.getName() + "' ID: " + config.getId() + " was added", KLogger.LOG_LEVEL_INFO);
        return config;
    }

    @Operation(summary = "Update an ACME config",
            hidden = false
    )
    @PatchMapping("/{id}")
    public AcmeConfig updateAcmeConfig(@PathVariable("id") String id, @RequestBody AcmeConfig updatedAcmeConfig) {
        // The ID comes from the path. Whatever the service does with any ID in the body is up to
        // the service.
        AcmeConfig config = acmeConfigService.updateAcmeConfig(id, updatedAcmeConfig);
        KLogger.Write("ACME Service '" + config.getName() + "' was updated", KLogger.LOG_LEVEL_INFO);
        // Besides the short entry above, the text log gets the full updated config serialised to
        // JSON.
        KLogger.WriteTextLog("ACME Service '" + config.getName() + "' was updated to " + DataUtils.ObjectToJsonString(config), KLogger.LOG_LEVEL_INFO);
        return config;
    }

    @Operation(summary = "Delete an ACME config",
            hidden = false
    )
    @DeleteMapping("/{id}")
    public void deleteAcmeConfig(@PathVariable("id") String id) {
        acmeConfigService.deleteAcmeConfig(id);
        // Written only after deleteAcmeConfig returns. If the service throws, nothing is logged,
        // and the entry records the ID from the path rather than a name.
        KLogger.Write("ACME Service with ID: " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
    }

    @Operation(summary = "Generate and return a new external account binding key for the user",
            hidden = false
    )
    @PostMapping("/neweabkey")
    public AcmeExternalAccountBindingKeyApi generateNewExternalAccountBindingKey(@RequestBody AcmeExternalAccountBindingKeyRequest eabRequest) {
        // Each call asks the service for a new key, so repeating the request produces further keys
        // rather than returning an earlier one.
        return acmeConfigService.getNewEABKey(eabRequest);
    }

    @Operation(summary = "Get an External Account Binding",
            hidden = false
    )
    @GetMapping("/eabkey/{kid}")
    public AcmeExternalAccountBindingKeyApi getExternalAccountBindingKey(@PathVariable("kid") String kid) {
        // Looks up a single EAB key by its key identifier (kid), not by ACME service ID.
        return acmeConfigService.getEABKey(kid);
    }

    @Operation(summary = "Get all External Account Binding Keys",
            hidden = false
    )
    @GetMapping("/eabkeys")
    public List<AcmeExternalAccountBindingKeyApi> getAllExternalAccountBindingKeys() {
        return acmeConfigService.getAllEABKeys();
    }

    @Operation(summary = "Get all External Account Binding Keys for a specific Acme Service ID",
            hidden = false
    )
    @GetMapping("/eabkeys/{acmeServiceId}")
    public List<AcmeExternalAccountBindingKeyApi> getAllExternalAccountBindingKeys(@PathVariable("acmeServiceId") String id) {
        return acmeConfigService.getAllEABKeysForService(id);
    }

    @Operation(summary = "Delete an External Account Binding",
            hidden = false
    )
    @DeleteMapping("/eabkey/{kid}")
    public void deleteExternalAccountBindingKey(@PathVariable("kid") String kid) {
        // Unlike the config delete above, this endpoint writes no log entry.
        acmeConfigService.deleteEABKey(kid);
    }

    @Operation(summary = "Get all Accounts for a specific Acme Service ID",
            hidden = false
    )
    @GetMapping("/accounts/{acmeServiceId}")
    public List<AcmeAccountApi> getAcmeAccountsForService(@PathVariable("acmeServiceId") String id) {
        // Lists the accounts registered against one ACME service, selected by its service ID.
        return acmeConfigService.getAllAccountsForService(id);
    }

    @Operation(summary = "Deactivate an Account",
            hidden = false
    )
    @PostMapping("/accounts/deactivate/{kid}")
    public AcmeAccountApi deactivateAcmeAccount(@PathVariable("kid") String kid) {
        // Deactivation and revocation are separate service calls. Each looks the account up by kid
        // and returns it after the change.
        return acmeConfigService.deactivateAcmeAccount(kid);
    }

    @Operation(summary = "Revoke an Account",
            hidden = false
    )
    @PostMapping("/accounts/revoke/{kid}")
    public AcmeAccountApi revokeAcmeAccount(@PathVariable("kid") String kid) {
        return acmeConfigService.revokeAcmeAccount(kid);
    }
}
