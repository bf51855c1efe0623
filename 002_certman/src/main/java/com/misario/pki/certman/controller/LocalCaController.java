/*
 * Handles local CA configurations and the certificate profiles their issuers use. Creating a CA
 * goes through LocalCaService from a LocalCaConfigApi request. Reads go straight to
 * LocalCaConfigRepository. Profiles are inserted and read directly through
 * LocalCaProfilesRepository. Lookups by ID share getConfig, so every miss becomes a 404.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.local.api.LocalCaConfigApi;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.service.LocalCaService;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Admin REST endpoints under /admin/localca for the local CAs (their configurations), their
 * latest CRLs and the certificate profiles their issuers sign with.
 */
@RestController
@RequestMapping("/admin/localca")
public class LocalCaController {

    @Autowired
    LocalCaService localCaService;

    @Autowired
    LocalCaConfigRepository configRepository;

    /**
     * Profiles are added and read here directly, never through LocalCaService.
     */
    @Autowired
    LocalCaProfilesRepository profilesRepository;

    @Operation(summary = "Create a local CA: its key in the key store and its certificate, self-signed for a root or signed by the local CA issuerId names", hidden = false)
    @PostMapping("/add")
    public LocalCaConfig addLocalCa(@RequestBody LocalCaConfigApi localCa) {
        // The request type is LocalCaConfigApi, while the response is the resulting LocalCaConfig.
        return localCaService.addNewLocalCa(localCa);
    }

    @Operation(summary = "Get all local CAs", hidden = false)
    @GetMapping("")
    public List<LocalCaConfig> getAllLocalCas() {
        return configRepository.findAll();
    }

    @Operation(summary = "Get a local CA", hidden = false)
    @GetMapping("/{id}")
    public LocalCaConfig getLocalCa(@PathVariable("id") String id) {
        return getConfig(id);
    }

    @Operation(summary = "Get the latest CRL of a local CA (PEM)", hidden = false)
    @GetMapping("/crl/{id}")
    public String getLocalCaCrl(@PathVariable("id") String id) {
        LocalCaConfig config = getConfig(id);
        // The same check as the CRL route in CaController, reached here by config ID rather than
        // through an issuer.
        if (config.getLastCrlDataPem() == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Local CA '" + config.getName() + "' has no CRL yet");
        }
        return config.getLastCrlDataPem();
    }

    @Operation(summary = "Add a certificate profile for local CA issuers", hidden = false)
    @PostMapping("/profiles/add")
    public LocalCaCertProfile addProfile(@RequestBody LocalCaCertProfile profile) {
        // Only the name is checked before insertion. A null or empty name is rejected, and other
        // fields pass through unchecked.
        if (profile.getName() == null || profile.getName().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The field: name is required");
        }
        // The logged ID is read from the returned profile, not from the request body.
        LocalCaCertProfile added = profilesRepository.insert(profile);
        KLogger.Write("Local CA certificate profile '" + added.getName() + "' with ID " + added.getId() + " was added", KLogger.LOG_LEVEL_INFO);
        return added;
    }

    @Operation(summary = "Get all certificate profiles for local CA issuers", hidden = false)
    @GetMapping("/profiles")
    public List<LocalCaCertProfile> getAllProfiles() {
        return profilesRepository.findAll();
    }

    @Operation(summary = "Get a certificate profile for local CA issuers", hidden = false)
    @GetMapping("/profiles/{id}")
    public LocalCaCertProfile getProfile(@PathVariable("id") String id) {
        return profilesRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate profile with ID " + id));
    }

    /**
     * Shared by getLocalCa and getLocalCaCrl, so both give the same 404 message for an unknown ID.
     */
    private LocalCaConfig getConfig(String id) {
        return configRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no local CA with ID " + id));
    }
}
