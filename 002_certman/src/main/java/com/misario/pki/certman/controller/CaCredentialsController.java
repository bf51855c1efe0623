/*
 * Maps the credential admin routes one to one onto CaCredentialService, with no checks of its own.
 * Reads return the service's results directly. Only the single-credential lookup turns an empty
 * Optional into a 404. The add and update routes declare CertManException rather than catch it, so
 * a failure raised by the service leaves this class unhandled and reaches Spring's error handling.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.creds.CaCredential;
import com.misario.pki.certman.service.CaCredentialService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Admin endpoints for the credentials issuers use (e.g. an EJBCA key store password). All work is
 * passed to CaCredentialService; passwords are returned only encrypted.
 */
@RestController
@RequestMapping("/admin/credentials")
public class CaCredentialsController {

    @Autowired
    CaCredentialService caCredentialService;

    @Operation(summary = "Get all credentials")
    @GetMapping("")
    public List<CaCredential> getAllCredentials() {
        return caCredentialService.getAll();
    }

    @Operation(summary = "Get a specific credential")
    @GetMapping("/{id}")
    public CaCredential getCredential(@PathVariable("id") String id) {
        // The service returns an Optional here, unlike the other calls, so the missing case
        // becomes a 404 at this layer.
        return caCredentialService.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No credential with ID " + id + " was found"));
    }

    @Operation(summary = "Add a password credential")
    @PostMapping("/add/password")
    public CaCredential addPasswordCredential(@RequestBody CaCredential credential) throws CertManException {
        // A separate route from the username variant, and each calls its own service method.
        return caCredentialService.addNewPasswordCredential(credential);
    }

    @Operation(summary = "Add a username and password credential (username as domain\\username or username@domain)")
    @PostMapping("/add/userpassword")
    public CaCredential addUserIdPasswordCredential(@RequestBody CaCredential credential) throws CertManException {
        return caCredentialService.addNewUserIdPasswordCredential(credential);
    }

    @Operation(summary = "Update a credential")
    @PatchMapping("/{id}")
    public CaCredential updateCredential(@PathVariable("id") String id, @RequestBody CaCredential credential) throws CertManException {
        // The ID comes from the path, not from the body, and both are passed to the service
        // unchanged.
        return caCredentialService.update(id, credential);
    }

    @Operation(summary = "Delete a credential")
    @DeleteMapping("/{id}")
    public void deleteCredential(@PathVariable("id") String id) {
        // No 404 check is made here. What happens for an unknown ID is decided by the service
        // alone.
        caCredentialService.delete(id);
    }
}
