/*
 * Queries approval requests in MongoDB by requesting user name, approval status, action and
 * certificate id, each compared as a string by equality.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.workflows.ApprovalRequest;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ApprovalRepository extends MongoRepository<ApprovalRequest, String> {
    List<ApprovalRequest> findAllByRequestingUserName(String requestingUserName);
    List<ApprovalRequest> findAllByRequestingUserNameAndApprovedStatus(String requestingUserName, String approvedStatus);
    List<ApprovalRequest> findAllByApprovedStatus(String approvedStatus);
    /**
     * All three conditions must hold, so this narrows results to requests in one status for one
     * action on one certificate id.
     */
    List<ApprovalRequest> findAllByApprovedStatusAndOnActionAndCertToRevokeId(String approvedStatus, String onAction, String certToRevokeId);
}
