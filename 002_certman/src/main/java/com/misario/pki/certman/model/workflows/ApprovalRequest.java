/*
 * Holds one approval record, stored as a MongoDB document in the approvals collection; the
 * class-level Lombok annotation gives every field a setter, and each field carries its own getter.
 */
package com.misario.pki.certman.model.workflows;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Setter
@Document(collection = "approvals")
public class ApprovalRequest {

  /**
   * These three strings are the values the approvedStatus field is documented to take.
   */
  public static String STATUS_APPROVED            = "Approved";
  public static String STATUS_DENIED              = "Denied";
  public static String STATUS_AWAITING_APPROVAL   = "Awaiting Approval";

  /**
   * Spring Data maps this field to the document's id.
   */
  @Id @Getter private String  id;
  @Getter private String  workflowId;
  @Getter private String  workflowName;
  @Getter private String  onAction;                 // The action that triggered this approval record to be generated
  @Getter private String  forRenewalOfCertId;
  @Getter private String  approvalFromType;         // One of the Workflow.APPROVAL_FROM_* values
  @Getter private String[] approveUserIds;          // Assigned users awaiting approval
  @Getter private String[] approveTeamIds;          // Assigned teams awaiting approval
  @Getter private String  approvedStatus;           // Approved, Denied, Awaiting Approval
  /**
   * Raise and decision times are each kept twice, as a Date and as a string, and nothing in this
   * class keeps the two of a pair in step.
   */
  @Getter private Date    timeRaised;
  @Getter private String  timeRaisedStr;
  @Getter private Date    timeApprovedOrDenied;
  @Getter private String  timeApprovedOrDeniedStr;
  @Getter private String  approvedOrRejectedByUserName;
  @Getter private String  comments;
  @Getter private String  requestingUserName;
  @Getter private Boolean requestFromCsr;
  /**
   * From here down the fields have package access, not private, so classes in this package can
   * reach them directly as well as through the Lombok accessors.
   */
  @Getter String          csrGeneratorName;
  /**
   * Request data and revoke data sit side by side, and the class fills neither one itself, so
   * which is present depends entirely on the caller.
   */
  @Getter CertificateRequestApi requestData;
  @Getter RevokeCertificateApi revokeRequestData;
  @Getter String          approvedCertificateId;
  @Getter String          requestedDn;
  @Getter String          requestedIssuerName;
  @Getter CertManCertificate certToRevoke;
}
