/*
 * Maps the /admin/scep admin API for SCEP server configurations onto ScepConfigService, one
 * handler per operation, and uses the same ScepConfigApi type for request bodies and responses.
 * The handlers add no checks, conversion or error handling of their own, so any failure raised by
 * the service reaches the client as Spring's error handling renders it.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.scep.api.ScepConfigApi;
import com.misario.pki.certman.service.ScepConfigService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin endpoints for SCEP server configurations. Each one passes its input straight to
 * ScepConfigService, which validates adds and updates and makes the RA certificate and API token.
 */
@RestController
@RequestMapping("/admin/scep")
public class ScepConfigController {

    /**
     * Set once through constructor injection and final, so the service cannot be swapped after the
     * bean is built.
     */
    private final ScepConfigService scepConfigService;

    public ScepConfigController(ScepConfigService scepConfigService) {
        this.scepConfigService = scepConfigService;
    }

    @Operation(summary = "Get all SCEP Servers")
    @GetMapping("")
    public List<ScepConfigApi> getAllScepServers() {
        return scepConfigService.getAllScepServers();
    }

    @Operation(summary = "Get a specific SCEP Server")
    @GetMapping("/{id}")
    public ScepConfigApi getScepServer(@PathVariable String id) {
        return scepConfigService.getScepServer(id);
    }

    @Operation(summary = "Add a SCEP Server")
    @PostMapping("/add")
    public ScepConfigApi addScepServer(@RequestBody ScepConfigApi scepConfig) {
        // POST to /admin/scep/add; no path value is compared with the body here.
        return scepConfigService.addScepServer(scepConfig);
    }

    @Operation(summary = "Update a SCEP Server")
    @PatchMapping("/{id}")
    public ScepConfigApi updateScepServer(@PathVariable String id, @RequestBody ScepConfigApi scepConfig) {
        // PATCH: the path ID selects the configuration and the body carries the new values, and
        // both are passed on as they arrive.
        return scepConfigService.updateScepServer(id, scepConfig);
    }

    @Operation(summary = "Delete a SCEP Server")
    @DeleteMapping("/{id}")
    public void deleteScepServer(@PathVariable String id) {
        scepConfigService.deleteScepServer(id);
    }
}
