/*
 * Serves issuer lookups and local CA issuer changes over HTTP, reading issuers from
 * CertAuthorityRepository by ID or by name. A lookup that finds nothing becomes a 404, through
 * getCaFromId or the name lookup. chain() turns an issuer's stored CA certificates into one PEM
 * string. The CRL route goes from the issuer to its LocalCaConfig through getLocalCaConfigId, so
 * it works only for LocalCa issuers. The add and update calls go to LocalCaService, and the name
 * they log is read from the service's result.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.service.LocalCaService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * REST endpoints under /admin/ca for certificate issuers: the routes every issuer type shares, and
 * those that add and update local CA issuers (work passed to LocalCaService).
 */
@RestController
@RequestMapping("/admin/ca")
public class CaController {

    @Autowired
    CertAuthorityRepository caRepository;

    /**
     * Used only by getCrl, to reach the local CA configuration that an issuer points to.
     */
    @Autowired
    LocalCaConfigRepository localCaConfigRepository;

    @Autowired
    LocalCaService localCaService;

    @Operation(summary = "Get all certificate issuers", hidden = false)
    @GetMapping("")
    public List<CertAuthority> getAllCas() {
        return caRepository.findAll();
    }

    @Operation(summary = "Get a certificate issuer", hidden = false)
    @GetMapping("/{id}")
    public CertAuthority getCa(@PathVariable("id") String id) {
        return getCaFromId(id);
    }

    @Operation(summary = "Get the CA certificate chain of an issuer (PEM, the issuing CA first)", hidden = false)
    @GetMapping("/chainbyid/{id}")
    public String getChainById(@PathVariable("id") String id) {
        return chain(getCaFromId(id));
    }

    @Operation(summary = "Get the CA certificate chain of an issuer from its name (PEM, the issuing CA first)", hidden = false)
    @GetMapping("/chainbyname/{name}")
    public String getChainByName(@PathVariable("name") String name) {
        // Name lookups do not use getCaFromId, so a missing name gives its own 404, which quotes
        // the requested name.
        return chain(caRepository.findByCaName(name)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no issuer with name " + name)));
    }

    @Operation(summary = "Get the latest CRL of a local CA issuer (PEM)", hidden = false)
    @GetMapping("/crl/{id}")
    public String getCrl(@PathVariable("id") String id) {
        CertAuthority ca = getCaFromId(id);
        // The pattern test rejects every other issuer type with 422 and binds localCa for the
        // config lookup that follows.
        if (!(ca instanceof LocalCa localCa)) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Issuer '" + ca.getCaName() + "' is not a local CA. Its CRLs are published by the CA itself");
        }
        // An issuer whose config ID no longer resolves gives a 404 that names the config ID, not
        // the issuer ID.
        LocalCaConfig config = localCaConfigRepository.findById(localCa.getLocalCaConfigId())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no local CA with ID " + localCa.getLocalCaConfigId()));
        // A config with no stored CRL gives a 404 rather than an empty body.
        if (config.getLastCrlDataPem() == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Local CA '" + config.getName() + "' has no CRL yet");
        }
        return config.getLastCrlDataPem();
    }

    @Operation(summary = "Add a local CA issuer: a local CA with one of its certificate profiles", hidden = false)
    @PostMapping("/local/add")
    public CertAuthority addLocalCa(@RequestBody LocalCa ca) {
        CertAuthority newCa = localCaService.addNewCA(ca);
        // The name and ID are read from the returned issuer, not from the request body.
        KLogger.Write("Local CA issuer '" + newCa.getCaName() + "' with ID: " + newCa.getId() + " was added", KLogger.LOG_LEVEL_INFO);
        return newCa;
    }

    @Operation(summary = "Update a local CA issuer", hidden = false)
    @PatchMapping("/local/{id}")
    public LocalCa updateLocalCa(@PathVariable("id") String id, @RequestBody LocalCa ca) {
        LocalCa updated = localCaService.update(id, ca);
        KLogger.Write("Local CA issuer '" + updated.getCaName() + "' was updated", KLogger.LOG_LEVEL_INFO);
        return updated;
    }

    /**
     * Shared by the ID-based routes, so an unknown ID always gives the same 404 message.
     */
    private CertAuthority getCaFromId(String id) {
        return caRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no issuer with ID " + id));
    }

    /**
     * Wraps each stored certificate with CertUtils.AddHeaderAndFooter and joins them in list
     * order, so the PEM order is exactly the stored order. For example, a two-certificate list
     * gives two PEM blocks in that order. A null list gives an empty string, not an error.
     */
    private static String chain(CertAuthority ca) {
        StringBuilder pem = new StringBuilder();
        if (ca.getCaCerts() != null) {
            for (String cert : ca.getCaCerts()) {
                pem.append(CertUtils.AddHeaderAndFooter(cert));
            }
        }
        return pem.toString();
    }
}
