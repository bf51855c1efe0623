/*
 * Serves the /admin/workflow API by mapping each HTTP verb and path to one WorkflowService call:
 * GET on the base path lists all Workflows, GET, PATCH and DELETE on /{id} act on one Workflow,
 * and POST on /add creates one. Workflow is both the request body and the response body and passes
 * through without conversion.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.service.WorkflowService;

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
 * Admin endpoints for Workflows. Each one passes its input straight to WorkflowService, which
 * validates adds and updates.
 */
@RestController
@RequestMapping("/admin/workflow")
public class WorkflowController {

    /**
     * Final and set by the constructor, which Spring calls with the WorkflowService bean.
     */
    private final WorkflowService workflowService;

    public WorkflowController(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    @Operation(summary = "Get all Workflows")
    @GetMapping("")
    public List<Workflow> getAllWorkflows() {
        return workflowService.getAllWorkflows();
    }

    @Operation(summary = "Get a specific Workflow")
    @GetMapping("/{id}")
    public Workflow getWorkflow(@PathVariable String id) {
        return workflowService.getWorkflow(id);
    }

    @Operation(summary = "Add a Workflow")
    @PostMapping("/add")
    public Workflow addWorkflow(@RequestBody Workflow workflow) {
        return workflowService.addWorkflow(workflow);
    }

    @Operation(summary = "Update a Workflow")
    @PatchMapping("/{id}")
    public Workflow updateWorkflow(@PathVariable String id, @RequestBody Workflow workflow) {
        // The ID comes from the path, not the body; the handler passes both to the service
        // unchanged.
        return workflowService.updateWorkflow(id, workflow);
    }

    @Operation(summary = "Delete a Workflow")
    @DeleteMapping("/{id}")
    public void deleteWorkflow(@PathVariable String id) {
        // Returns void, so success is a 200 with an empty body.
        workflowService.deleteWorkflow(id);
    }
}
