/*
 * Reads and replaces the email settings over HTTP, sending every call to the injected EmailService
 * and returning its result as the response body.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.email.EmailSettings;
import com.misario.pki.certman.service.EmailService;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin endpoints that read and patch the email settings (templates, reminder days, mail server)
 * through EmailService.
 */
@RestController
@RequestMapping("/admin/email")
public class EmailSettingsController {

    private final EmailService emailService;

    /**
     * Constructor injection lets the field be final, so the service reference cannot change after
     * construction, unlike in the field-injected controllers.
     */
    public EmailSettingsController(EmailService emailService) {
        this.emailService = emailService;
    }

    @Operation(summary = "Get the email settings")
    @GetMapping("")
    public EmailSettings getSettings() {
        return emailService.getSettings();
    }

    @Operation(summary = "Update the email settings")
    @PatchMapping("/update")
    public EmailSettings updateSettings(@RequestBody EmailSettings settings) {
        // The response is what the service returns, not an echo of the request body.
        return emailService.updateSettings(settings);
    }
}
