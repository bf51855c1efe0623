/*
 * Exposes create, read, update and delete for OCSP responder configurations as JSON under
 * /admin/ocsp. Each handler makes exactly one OcspConfigService call and returns its result
 * unchanged. Reads and writes return the stored OcspConfig form, but add and update accept the
 * separate OcspConfigApi request form, so request and response bodies can differ in shape. The
 * controller keeps no state of its own beyond the injected service.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ocsp.OcspConfig;
import com.misario.pki.certman.model.ocsp.api.OcspConfigApi;
import com.misario.pki.certman.service.OcspConfigService;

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

/**
 * Admin REST endpoints under /admin/ocsp for the OCSP responder's configurations. All work is
 * passed to OcspConfigService.
 */
@RestController
@RequestMapping("/admin/ocsp")
public class OcspConfigController {

    /**
     * Field injection: Spring sets this after construction, so the controller must come from the
     * application context; an instance built with new would have it null.
     */
    @Autowired
    OcspConfigService ocspConfigService;

    @Operation(summary = "Get all OCSP configurations")
    @GetMapping("")
    public List<OcspConfig> getAllOcspConfigs() {
        return ocspConfigService.getAllOcspConfigs();
    }

    @Operation(summary = "Get an OCSP configuration")
    @GetMapping("/{id}")
    public OcspConfig getOcspConfig(@PathVariable("id") String id) {
        return ocspConfigService.getOcspConfig(id);
    }

    @Operation(summary = "Add an OCSP configuration")
    @PostMapping("/add")
    public OcspConfig addOcspConfig(@RequestBody OcspConfigApi config) {
        // POST goes to /admin/ocsp/add rather than the bare collection path.
        return ocspConfigService.addOcspConfig(config);
    }

    @Operation(summary = "Update an OCSP configuration")
    @PatchMapping("/{id}")
    public OcspConfig updateOcspConfig(@PathVariable("id") String id, @RequestBody OcspConfigApi config) {
        return ocspConfigService.updateOcspConfig(id, config);
    }

    @Operation(summary = "Delete an OCSP configuration")
    @DeleteMapping("/{id}")
    public void deleteOcspConfig(@PathVariable("id") String id) {
        // Returns void, so Spring answers a successful delete with status 200 and an empty body.
        ocspConfigService.deleteOcspConfig(id);
    }
}
