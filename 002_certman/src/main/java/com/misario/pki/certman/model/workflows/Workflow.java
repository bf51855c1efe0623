/*
 * Describes one workflow rule, stored as a MongoDB document in the workflows collection. It pairs
 * a trigger in onAction with optional filters on teams, issuers, users, expiry days and a DN
 * regular expression. It also holds a single action in doAction and settings for each kind of
 * action: email, webhook, custom class, script or approval. The no-argument constructor and
 * per-field setters let the mapper build it, and each field has a getter.
 */
package com.misario.pki.certman.model.workflows;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "workflows")
@Setter
@NoArgsConstructor
public class Workflow {

  /**
   * Values stored in onAction; ApprovalRequest.onAction records which of these raised an approval.
   */
  public static final String ON_ACTION_CERT_REQUESTED         = "Certificate Requested";
  public static final String ON_ACTION_CERT_REVOKE_REQUESTED  = "Certificate Revocation Requested";
  public static final String ON_ACTION_CERT_ISSUED            = "Certificate Issued";
  public static final String ON_ACTION_CERT_REVOKED           = "Certificate Revoked";
  public static final String ON_ACTION_CERT_DELETED           = "Certificate Deleted";
  public static final String ON_ACTION_CERT_IMPORTED          = "Certificate Imported";
  public static final String ON_ACTION_CERT_EXPIRING          = "Certificate Expiring";
  /**
   * Values stored in doAction.
   */
  public static final String DO_ACTION_SEND_EMAIL             = "Send Email";
  public static final String DO_ACTION_TRIGGER_WEBHOOK        = "Trigger Webhook";
  public static final String DO_ACTION_OBTAIN_APPROVAL        = "Obtain Approval";
  public static final String DO_ACTION_CALL_CLASS             = "Call Custom Class";
  public static final String DO_ACTION_RUN_SCRIPT             = "Run Script";

  /**
   * Values for approvalFromType, the same set that ApprovalRequest.approvalFromType is documented
   * to hold.
   */
  public static final String APPROVAL_FROM_USER               = "User";
  public static final String APPROVAL_FROM_TEAM               = "Team";
  public static final String APPROVAL_FROM_ANY_ADMIN          = "Any Admin";
  public static final String APPROVAL_FROM_SCRIPT             = "Script";

  @Id @Getter private String  id;
  @Getter private Boolean   enabled;
  @Getter private String    name;
  @Getter private String    description;
  /**
   * Boxed, so a document without a priority yields null rather than zero.
   */
  @Getter private Integer   priority;
  @Getter private String    onAction;                 // One of the ON_ACTION_* values
  @Getter private String[]  whereTeamIds;
  @Getter private String[]  whereIssuerIds;
  @Getter private String[]  whereUserIds;
  /**
   * A primitive int array, unlike the boxed scalar fields around it.
   */
  @Getter private int[]     expiringInDays;
  @Getter private String    whereDnMatchesRegEx;
  @Getter private Boolean   useCustomDecisionClass;
  @Getter private String    customDecisionClass;
  @Getter private String    doAction;                 // One of the DO_ACTION_* values
  @Getter private String[]  emailAddresses;
  @Getter private String    emailSubject;
  @Getter private String    emailBody;
  @Getter private String[]  webhooks;
  @Getter private String    webhookPayload;
  @Getter private String    webhookTemplate;
  @Getter private Boolean   isWebhookPayloadString;
  @Getter private String    webhookHeader;
  @Getter private String    webhookHeaderValue;
  @Getter private String    customActionClass;        // Custom Java class to call
  @Getter private String    scriptId;
  @Getter private String[]  scriptArguments;
  /**
   * Like the other Boolean flags here, this is boxed, so a missing value reads as null rather than
   * false.
   */
  @Getter private Boolean   useScriptAsApproval;
  @Getter private String    approvalFromType;         // Source of approval: one of the APPROVAL_FROM_* values
  @Getter private String[]  approveUserIds;           // Assigned users awaiting approval
  @Getter private String[]  approveTeamIds;           // Assigned teams awaiting approval
}
