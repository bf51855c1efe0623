/*
 * Every route passes its EjbCa body to EjbcaCertificateService, together with the path profile ID
 * on the profile routes, and returns the service's result unchanged. The listing routes use POST
 * only because they need a request body. Their checked exceptions are declared, not caught, so any
 * exception from the service reaches Spring's error handling rather than becoming a specific
 * status here.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.ejbca.api.EjbcaProfiles;
import com.misario.pki.certman.service.ca.ejbca.EjbcaCertificateService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin endpoints for EJBCA issuers. The listings take the EJBCA connection details in the body
 * (webServiceUrl, authKeyStoreB64, authKeyStoreCredentialId and the optional trust store), so the
 * profiles and CAs can be chosen before the issuer is added. All work is passed to
 * EjbcaCertificateService; the generic issuer routes are under /admin/ca.
 */
@RestController
@RequestMapping("/admin/ca/ejbca")
public class EjbcaController {

    @Autowired
    EjbcaCertificateService ejbcaCertificateService;

    @Operation(summary = "Add an EJBCA issuer. Its CA chain is fetched from EJBCA and stored")
    @PostMapping("/add")
    public CertAuthority addEjbca(@RequestBody EjbCa ca) {
        return ejbcaCertificateService.addNewCA(ca);
    }

    @Operation(summary = "Update an EJBCA issuer. Its CA chain is fetched again")
    @PatchMapping("/{id}")
    public EjbCa updateEjbca(@PathVariable("id") String id, @RequestBody EjbCa ca) {
        // The path ID picks the stored issuer, and the body supplies the new values.
        return ejbcaCertificateService.update(id, ca);
    }

    @Operation(summary = "Get the CA certificate chain from EJBCA")
    @PostMapping("/chain")
    public String[] getCaCertChain(@RequestBody EjbCa ca) {
        return ejbcaCertificateService.getCaCertChain(ca);
    }

    @Operation(summary = "List the end entity profiles EJBCA authorises")
    @PostMapping("/endentityprofiles")
    public List<EjbcaProfiles> getEndEntityProfiles(@RequestBody EjbCa ca) throws Exception {
        return ejbcaCertificateService.getEndEntityProfiles(ca);
    }

    @Operation(summary = "List the certificate profiles of an end entity profile")
    @PostMapping("/endentityprofiles/{profileId}/certprofiles")
    public List<EjbcaProfiles> getCertProfilesForEndEntity(@PathVariable("profileId") int profileId, @RequestBody EjbCa ca) throws Exception {
        return ejbcaCertificateService.getCertProfilesForEndEntity(ca, profileId);
    }

    @Operation(summary = "List the CAs of an end entity profile")
    @PostMapping("/endentityprofiles/{profileId}/cas")
    public List<EjbcaProfiles> getAvailableCasForEndEntity(@PathVariable("profileId") int profileId, @RequestBody EjbCa ca) throws Exception {
        return ejbcaCertificateService.getAvailableCasForEndEntity(ca, profileId);
    }

    @Operation(summary = "List the CAs EJBCA makes available")
    @PostMapping("/cas")
    public List<EjbcaProfiles> getAvailableCas(@RequestBody EjbCa ca) throws Exception {
        return ejbcaCertificateService.getAvailableCas(ca);
    }
}
