/*
 * Exposes REST endpoints under /approval for listing approval requests and for approving or
 * rejecting them through ApprovalService. Endpoints that act for the current user read the
 * username from UserUtils.GetLoggedInUsername instead of taking it from the request. Spring
 * prefers literal paths such as /approval/myrequests over the /{id} pattern, so those are never
 * treated as request IDs.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.service.ApprovalService;
import com.misario.pki.certman.utils.UserUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/approval")
public class ApprovalController {

    @Autowired
    ApprovalService approvalService;

    @Operation(summary = "Get all Approvals")
    @GetMapping("")
    public List<ApprovalRequest> getAllApprovals() {
        // Returns every approval request, not filtered by the current user.
        return approvalService.getAllApprovals();
    }

    @Operation(summary = "Get Approval by ID")
    @GetMapping("/{id}")
    public ApprovalRequest getApprovalById(@PathVariable String id) {
        return approvalService.getApproval(id);
    }

    @Operation(summary = "Returns all requests for the current user",
            hidden = false
    )
    @GetMapping("/myrequests")
    public List<ApprovalRequest> getAllRequestsForLoggedInUser() {
        // Lists the requests tied to the logged-in user. Which link between user and request
        // counts is decided in the service.
        return approvalService.findAllApprovalsForUser(UserUtils.GetLoggedInUsername());
    }

    @Operation(summary = "Returns all requests awaiting approval for the current user",
            hidden = false
    )
    @GetMapping("/myrequests/{approvalStatus}")
    public List<ApprovalRequest> getRequestsForLoggedInUser(@PathVariable String approvalStatus) {
        // The status arrives as free text from the path and is passed to the service unchanged.
        return approvalService.findAllApprovalsByStatusForUser(UserUtils.GetLoggedInUsername(), approvalStatus);
    }

    @Operation(summary = "Returns all requests awaiting the current users approval",
            hidden = false
    )
    @GetMapping("/requestsawaitingmyapproval")
    public List<ApprovalRequest> awaitingMyApproval() {
        // Lists requests for which the logged-in user is an approver, as opposed to the requester.
        return approvalService.requestsAwaitingApprovalByUser(UserUtils.GetLoggedInUsername());
    }

    @Operation(summary = "Approves a request",
            hidden = false
    )
    @PostMapping("/{id}/approve")
    public ApprovalRequest approve(@PathVariable String id, @RequestParam("comments") String comments) {
        // The logged-in user is recorded as the approver. The comments parameter is required by
        // default, so a request without it is rejected before reaching the service.
        return approvalService.approveRequest(UserUtils.GetLoggedInUsername(), id, comments);
    }

    @Operation(summary = "Approves a request",
            hidden = false
    )
    @PostMapping("/{id}/reject")
    public ApprovalRequest reject(@PathVariable String id, @RequestParam("comments") String comments) {
        // Mirrors approve but rejects. The acting user again comes from the session, and comments
        // must be present.
        return approvalService.rejectRequest(UserUtils.GetLoggedInUsername(), id, comments);
    }

    @Operation(summary = "Returns the name and email address of all users who can approve this request",
            hidden = false
    )
    @GetMapping("/{id}/approvalusers")
    public List<String> getUsersWhoCanApprove(@PathVariable(value="id") String requestId) {
        // Returns the names of users able to approve the given request, as worked out by the
        // service.
        return approvalService.usersWhoCanApproveRequest(requestId);
    }

    @Operation(summary = "Returns the team name all teams who can approve this request",
            hidden = false
    )
    @GetMapping("/{id}/approvalteams")
    public List<String> getTeamsWhoCanApprove(@PathVariable(value="id") String requestId) {
        // Returns team names rather than individual users.
        return approvalService.teamsWhoCanApproveRequest(requestId);
    }
}
