/*
 * Serves the /admin/script API for Scripts: list, fetch, add, update and delete, plus a list of
 * the script types the service supports. Each handler forwards to ScriptService and returns its
 * result as JSON, with Script used as both the request and the response body.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.script.Script;
import com.misario.pki.certman.service.ScriptService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Set;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin endpoints for Scripts. Each one passes its input straight to ScriptService.
 */
@RestController
@RequestMapping("/admin/script")
public class ScriptController {

    /**
     * Constructor-injected and final; Spring supplies the ScriptService bean when it builds this
     * controller.
     */
    private final ScriptService scriptService;

    public ScriptController(ScriptService scriptService) {
        this.scriptService = scriptService;
    }

    @Operation(summary = "Get all Scripts")
    @GetMapping("")
    public List<Script> getAllScripts() {
        return scriptService.getAllScripts();
    }

    @Operation(summary = "Get the supported Script types")
    @GetMapping("/types")
    public Set<String> getSupportedTypes() {
        // A Set, so each supported type appears only once in the JSON array.
        return scriptService.getSupportedTypes();
    }

    @Operation(summary = "Get a specific Script")
    @GetMapping("/{id}")
    public Script getScript(@PathVariable String id) {
        return scriptService.getScript(id);
    }

    @Operation(summary = "Add a Script")
    @PostMapping("/add")
    public Script addScript(@RequestBody Script script) {
        return scriptService.addScript(script);
    }

    @Operation(summary = "Update a Script")
    @PatchMapping("/{id}")
    public Script updateScript(@PathVariable String id, @RequestBody Script script) {
        return scriptService.updateScript(id, script);
    }

    @Operation(summary = "Delete a Script")
    @DeleteMapping("/{id}")
    public void deleteScript(@PathVariable String id) {
        // Returns void, so a successful delete answers 200 with no body.
        scriptService.deleteScript(id);
    }
}
