/*
 * Manages approval requests for certificate issuance and revocation. It stores, lists, updates and
 * deletes them, and works out which pending requests a given user may act on. approveRequest and
 * rejectRequest first resolve the request in one of two ways: from the list
 * requestsAwaitingApprovalByUser builds for the named approver, or, when the approver name is
 * null, directly by id, with "system" recorded as the approver. Approval carries out the action
 * through CertificateService, adds a history event to the certificate, emails the requester and
 * saves the approved status. Rejection marks the request denied, notes the rejection on a
 * certificate awaiting revocation and emails the requester. Reading a single approval is limited
 * to its requester or an admin.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateResponseApi;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.repositories.ApprovalRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.workflow.RunWorkflows;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ApprovalService {

  /**
   * Injected collaborators: the repository holds every ApprovalRequest, and the services handle
   * certificate actions, notification emails, user lookup and team membership.
   */
  @Autowired
  ApprovalRepository approvalRepo;

  @Autowired
  CertificateService certificateService;

  @Autowired
  EmailService emailService;

  @Autowired
  MongoUserDetailsService userService;

  @Autowired
  TeamsService teamsService;


  /**
   * Non-admins get 403 before the repository is queried.
   */
  public List<ApprovalRequest> getAllApprovals() {
    if (!UserUtils.LoggedInUserIsAdmin()) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Only administrators can obtain all approvals");
    }
    return approvalRepo.findAll();
  }

  /**
   * A missing id gives 422 before any access check; the requester may always read their own
   * request, and anyone else must be an admin.
   */
  public ApprovalRequest getApproval(String id) {
    ApprovalRequest request = approvalRepo.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no Approval with ID " + id));
    if (!request.getRequestingUserName().equals(UserUtils.GetLoggedInUsername())) {
      boolean isAdmin = false;
      // If the lookup throws UsernameNotFoundException or finds nothing, isAdmin stays false, so a
      // failed lookup ends in 403 rather than an error.
      try {
        Optional<CertManUser> user = userService.findByUsername(UserUtils.GetLoggedInUsername());
        if (user.isPresent()) isAdmin = user.get().isAdmin();
      } catch (UsernameNotFoundException e) {
      }
      if (!isAdmin) {
        throw new ResponseStatusException(HttpStatus.FORBIDDEN, "You do not have access to this approval");
      }
    }
    return request;
  }

  /**
   * Matches on the onAction text "Certificate Revocation Requested" plus the certificate id, so a
   * non-empty result means a revocation of this certificate is already awaiting a decision.
   */
  public List<ApprovalRequest> getActiveRevokeApprovalForCert(CertManCertificate cert) {
    return approvalRepo.findAllByApprovedStatusAndOnActionAndCertToRevokeId(ApprovalRequest.STATUS_AWAITING_APPROVAL, "Certificate Revocation Requested", cert.getId());
  }

  /**
   * The caller must set timeRaised; it is copied into a display string, so a time of five past two
   * in the afternoon appears as "14:05:00" after the date part.
   */
  public ApprovalRequest addApproval(ApprovalRequest approvalRequest) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    approvalRequest.setTimeRaisedStr(format.format(approvalRequest.getTimeRaised()));
    return approvalRepo.insert(approvalRequest);
  }

  public void deleteApproval(String id) {
    ApprovalRequest request = approvalRepo.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "An Approval with ID " + id + " was not found"));
    approvalRepo.delete(request);
  }

  /**
   * The path id selects the stored record; DataUtils.CopyNonNullProperties copies from
   * newApprovalRequest onto it, and the merged record is saved.
   */
  public ApprovalRequest updateApproval(String id, ApprovalRequest newApprovalRequest) {
    ApprovalRequest currentApprovalRequest = approvalRepo.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "An Approval with ID " + id + " was not found"));
    DataUtils.CopyNonNullProperties(newApprovalRequest, currentApprovalRequest);
    return approvalRepo.save(currentApprovalRequest);
  }

  // Approves request and generates cert if necessary
  private ApprovalRequest approved(ApprovalRequest a, String approverUsername, String comments) throws Exception {
    // The requester is loaded up front because their email address is needed for the notification
    // at the end of both branches.
    CertManUser user = userService.loadCertManUserByUsername(a.getRequestingUserName());

    // The comparison ignores case, so a request raised by "admin" cannot be approved by "ADMIN".
    if (a.getRequestingUserName().equalsIgnoreCase(approverUsername)) {
      throw new Exception("You cannot approve a request that you made.");
    }

    // Compared ignoring case; any other onAction value is handled as a revocation in the else
    // branch.
    if (a.getOnAction().equalsIgnoreCase("Certificate Requested")) {
      // Generate and issue the certificate to the end user
      CertificateRequestApi requestData = a.getRequestData();
      CertificateResponseApi certResponse;
      // A renewal id takes precedence over the CSR flag. All three paths pass
      // RunWorkflows.DO_NOT_RUN_REQUEST and the requester's name, so the certificate is issued for
      // the requester, not the approver.
      if (!DataUtils.StrIsEmpty(a.getForRenewalOfCertId())) {
        // certificate renewal
        certResponse = certificateService.renewCert(a.getForRenewalOfCertId(), requestData, RunWorkflows.DO_NOT_RUN_REQUEST, a.getRequestingUserName());
      } else {
        if (a.getRequestFromCsr()) {
          // using CSR workflow
          certResponse = certificateService.requestCertFromCsr(requestData, false, null, RunWorkflows.DO_NOT_RUN_REQUEST, a.getRequestingUserName());
        } else {
          // The P12 password is kept encrypted in the request and decrypted only just before
          // generation. The log gets the crypto error detail, while the caller gets a generic
          // message.
          try {
            requestData.setP12Password(Crypto.DecryptPassword(requestData.getP12Password()));
          } catch (Exception e) {
            KLogger.Write("Whilst attempting to generate the certificate after approval there was an error when attempting to decrypt the P12 password that was supplied by the user. Possible causese are that the master password may not be set correctly, the encypted data has been changed, there was an error generating the AES encryption key or some other crypto error. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new Exception("There was an error processing the approval to issue a certificate. Unable to obtain password to protect the PKCS12/PFX. Contact an administrator who can examine the system logs for this time period.");
          }
          certResponse = certificateService.requestCert(requestData, RunWorkflows.DO_NOT_RUN_REQUEST, a.getRequestingUserName());
          // The password is blanked before the request is saved at the end of this method.
          a.getRequestData().setP12Password(""); // clear p12Password after cert generated
        }
      }
      // The certificate is reloaded by the id from the response so that the approval history event
      // can be added and saved, and that id is recorded on the request.
      CertManCertificate cert = certificateService.getCertFromId(certResponse.getId());
      cert.addHistoryEvent("issuance approved", "Approved by '" + approverUsername + "'");
      certificateService.save(cert);
      a.setApprovedCertificateId(certResponse.getId());
      KLogger.Write("Issuance of certificate (Subject: " + cert.getSubjectDn() + " Serial Number: " + cert.getSerialNumber() + ") was approved by user: " + approverUsername, KLogger.LOG_LEVEL_INFO);
      // The true flag marks an issuance email; the revocation branch passes false.
      emailService.sendApprovedEmail(user.getEmail(), cert, true);

    } else { // revocation
      // Revoke certificate
      RevokeCertificateResponseApi resp = certificateService.revokeCert(a.getRevokeRequestData(), false, a.getRequestingUserName());
      // The revoked certificate is reloaded by the response id so that the approval can be
      // recorded in its history.
      CertManCertificate revokedCert = certificateService.getCertFromId(resp.getId());
      revokedCert.addHistoryEvent("revocation approved", "Approved by '" + approverUsername + "'");
      certificateService.save(revokedCert);
      KLogger.Write("Revocation of certificate (Subject: " + revokedCert.getSubjectDn() + " Serial Number: " + revokedCert.getSerialNumber() + ") was approved by user: " + approverUsername, KLogger.LOG_LEVEL_INFO);
      emailService.sendApprovedEmail(user.getEmail(), revokedCert, false);
    }

    // These fields are stamped only after the action succeeded; an exception anywhere above skips
    // this save, so the stored request keeps its earlier status.
    a.setApprovedStatus(ApprovalRequest.STATUS_APPROVED);
    a.setTimeApprovedOrDenied(new Date());
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    a.setTimeApprovedOrDeniedStr(format.format(a.getTimeApprovedOrDenied()));
    a.setApprovedOrRejectedByUserName(approverUsername);
    a.setComments(comments);
    return approvalRepo.save(a);
  }

  /**
   * Filtering the approver's own pending list means a request that is no longer awaiting approval,
   * was raised by the approver, or is not assigned to them is reported the same way, as 206
   * PARTIAL_CONTENT.
   */
  private ApprovalRequest getRequestPendingApprovalFromId(String id, String approverUsername) {
    final List<ApprovalRequest> matches = requestsAwaitingApprovalByUser(approverUsername).stream().filter(a -> a.getId().equals(id)).toList();
    if (matches.isEmpty()) {
      throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "No request was waiting for approval. It may have been processed by another user.");
    }
    return matches.getFirst();
  }

  /**
   * A null approverUsername is treated as a system action. It skips the eligibility and status
   * checks, loads any request by id and records "system" as the rejecter.
   */
  public ApprovalRequest rejectRequest(String approverUsername, String id, String comments) {
    ApprovalRequest requestWaitingMyApproval;
    if (approverUsername != null) {
      requestWaitingMyApproval = getRequestPendingApprovalFromId(id, approverUsername);
    } else {
      requestWaitingMyApproval = approvalRepo.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Approval request not found."));
      approverUsername = "system";
    }
    // Doesn't revoke the cert, just flags the approval as rejected and adds the comments
    requestWaitingMyApproval.setApprovedStatus(ApprovalRequest.STATUS_DENIED);
    requestWaitingMyApproval.setTimeApprovedOrDenied(new Date());
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    requestWaitingMyApproval.setTimeApprovedOrDeniedStr(format.format(requestWaitingMyApproval.getTimeApprovedOrDenied()));
    requestWaitingMyApproval.setApprovedOrRejectedByUserName(approverUsername);
    requestWaitingMyApproval.setComments(comments);
    ApprovalRequest r = approvalRepo.save(requestWaitingMyApproval);
    String msg;
    // Exact, case-sensitive match; any other onAction is treated as a revocation for logging and
    // email.
    boolean certIssued = requestWaitingMyApproval.getOnAction().equals("Certificate Requested");
    // For a revocation, the target certificate gets a history event. A failure there is only
    // logged as a warning, so the saved rejection still stands.
    if (!certIssued && r.getRevokeRequestData() != null) {
      try {
        CertManCertificate certToRevoke = certificateService.getCertFromId(r.getCertToRevoke().getId());
        certToRevoke.addHistoryEvent("revocation rejected", "Rejected by '" + approverUsername + "'");
        certificateService.save(certToRevoke);
      } catch (Exception e) {
        KLogger.Write("Unable to add 'Revocation Rejected' history event generated by approval " + id, KLogger.LOG_LEVEL_WARN);
      }
    }
    if (certIssued) {
      msg = "Approval request for certificate with DN: " + r.getRequestedDn() + " was rejected by user: " + approverUsername;
    } else {
      msg = ("Approval for revocation of certificate with DN: " + r.getCertToRevoke().getSubjectDn() + " and Serial Number: " + r.getCertToRevoke().getSerialNumber() + " was rejected by user: " + approverUsername + " with reason: " + comments);
    }
    KLogger.Write(msg, KLogger.LOG_LEVEL_INFO);
    // If the requester no longer exists, no email is sent and no error is raised.
    Optional<CertManUser> userOpt = userService.findByUsername(requestWaitingMyApproval.getRequestingUserName());
    userOpt.ifPresent(certManUser -> emailService.sendRejectedEmail(certManUser.getEmail(), r.getRequestedDn(), certIssued));
    return r;
  }

  /**
   * Returns "username <email>" entries only for requests of type "User". It returns an empty list
   * for an unknown approval id or another type, and user ids that no longer resolve are skipped.
   */
  public List<String> usersWhoCanApproveRequest(String approvalId) {
    List<String> userDetails = new ArrayList<>();
    Optional<ApprovalRequest> optReq = approvalRepo.findById(approvalId);
    if (optReq.isPresent()) {
      ApprovalRequest req = optReq.get();
      if (req.getApprovalFromType().equals("User")) {
        for (String id : req.getApproveUserIds()) {
          Optional<CertManUser> optUser = userService.findById(id);
          if (optUser.isPresent()) {
            userDetails.add(optUser.get().getUsername() + " <" + optUser.get().getEmail() + ">");
          }
        }
      }
    }
    return userDetails;
  }

  /**
   * Same pattern for "Team" requests, returning team names and skipping team ids that no longer
   * resolve.
   */
  public List<String> teamsWhoCanApproveRequest(String approvalId) {
    List<String> teamDetails = new ArrayList<>();
    Optional<ApprovalRequest> optReq = approvalRepo.findById(approvalId);
    if (optReq.isPresent()) {
      ApprovalRequest req = optReq.get();
      if (req.getApprovalFromType().equals("Team")) {
        for (String id : req.getApproveTeamIds()) {
          Optional<CertManTeam> optTeam = teamsService.getTeam(id);
          if (optTeam.isPresent()) {
            teamDetails.add(optTeam.get().getName());
          }
        }
      }
    }
    return teamDetails;
  }

  /**
   * The same resolution as in rejectRequest: a named approver must find the id in their own
   * pending list, while null means a system approval by id.
   */
  public ApprovalRequest approveRequest(String approverUsername, String id, String comments) {
    ApprovalRequest request;
    if (approverUsername != null) {
      final List<ApprovalRequest> matches = requestsAwaitingApprovalByUser(approverUsername).stream().filter(a -> a.getId().equals(id)).toList();
      if (matches.isEmpty()) {
        throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "No request was waiting for approval. It may have been approved by another user.");
      }
      request = matches.getFirst();
    } else {
      request = approvalRepo.findById(id)
          .orElseThrow(() -> new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Approval request not found."));
      approverUsername = "system";
    }

    // Every exception from approved, including the self-approval refusal and the P12 decryption
    // failure, becomes 422 with its message appended.
    try {
      return approved(request, approverUsername, comments);
    } catch (Exception e) {
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error processing the approval. " + e.getMessage());
    }
  }

  /**
   * An empty username is rejected with 206 before any query.
   */
  public List<ApprovalRequest> findAllApprovalsForUser(String username) {
    if (DataUtils.StrIsEmpty(username)) {
      throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Username was not provided. Are you logged in?");
    }
    return approvalRepo.findAllByRequestingUserName(username);
  }

  /**
   * Both parameters must be non-empty, and status must match one of the three status constants
   * ignoring case; otherwise the answer is 206.
   */
  public List<ApprovalRequest> findAllApprovalsByStatusForUser(String username, String status) {
    if (DataUtils.StrIsEmpty(username)) {
      throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Username was not provided. Are you logged in?");
    }
    if (DataUtils.StrIsEmpty(status)) {
      throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Status was not provided.");
    }
    // Status is checked case-insensitively, and the query receives it as stored.
    if (!status.equalsIgnoreCase(ApprovalRequest.STATUS_APPROVED) && !status.equalsIgnoreCase(ApprovalRequest.STATUS_AWAITING_APPROVAL) && !status.equalsIgnoreCase(ApprovalRequest.STATUS_DENIED)) {
      throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Status can only be: '" + ApprovalRequest.STATUS_APPROVED + "', '" + ApprovalRequest.STATUS_DENIED + "' or '" + ApprovalRequest.STATUS_AWAITING_APPROVAL);
    }
    // The input is replaced with the matching constant, so a status sent in different letter case
    // still finds records through the exact-match query.
    for (String storedStatus : new String[]{ApprovalRequest.STATUS_APPROVED, ApprovalRequest.STATUS_AWAITING_APPROVAL, ApprovalRequest.STATUS_DENIED}) {
      if (storedStatus.equalsIgnoreCase(status)) status = storedStatus;
    }
    return approvalRepo.findAllByRequestingUserNameAndApprovedStatus(username, status);
  }

  /**
   * Loads all awaiting requests once, along with the user and their teams, then keeps those this
   * user may approve. Requests of an approval type other than the three handled ones are never
   * included.
   */
  public List<ApprovalRequest> requestsAwaitingApprovalByUser(String username) {
    List<ApprovalRequest> requestsAwaitingApprovalRequest = new ArrayList<>();
    List<ApprovalRequest> allWaitingApprovalRequests = approvalRepo.findAllByApprovedStatus(ApprovalRequest.STATUS_AWAITING_APPROVAL);

    CertManUser user = userService.loadCertManUserByUsername(username);

    List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(username);

    // A request for "Any Admin" qualifies only if the user is an admin. "User" qualifies if the
    // user's id is in the approver id list, and "Team" if any team of the user is listed. The
    // break keeps a request from being added once per matching team.
    for (ApprovalRequest a : allWaitingApprovalRequests) {
      // add the request if the user can approve it (must not be the same user who requested approval)
      // User can only approve if the request is for them to approve by team/user/admin. Do not show on
      // everyones dashboard.
      if (username.equalsIgnoreCase(a.getRequestingUserName())) continue;
      if (a.getApprovalFromType().equalsIgnoreCase("Any Admin") && user.isAdmin()) {
        requestsAwaitingApprovalRequest.add(a);
      } else if (a.getApprovalFromType().equalsIgnoreCase("User")) {
        if (a.getApproveUserIds() != null && Arrays.asList(a.getApproveUserIds()).contains(user.getId())) {
          requestsAwaitingApprovalRequest.add(a);
        }
      } else if (a.getApprovalFromType().equalsIgnoreCase("Team")) {
        for (CertManTeam t : usersTeams) {
          if (a.getApprovalFromType().equalsIgnoreCase("Team") && a.getApproveTeamIds() != null && Arrays.asList(a.getApproveTeamIds()).contains(t.getId())) {
            requestsAwaitingApprovalRequest.add(a);
            break;
          }
        }
      }

    }

    return requestsAwaitingApprovalRequest;
  }

}
