/*
 * Signals that an action stopped because approval is pending, and carries the approval request ID
 * that callers read back through getRequestId.
 */
package com.misario.pki.certman.model.workflows;

import lombok.Getter;

/**
 * Unchecked, as it is thrown from WorkflowAction.performAction. The message is the name of the
 * workflow that asked for approval; the approval request's ID travels with it.
 */
public class AwaitingApprovalException extends RuntimeException {
  @Getter private final String requestId;

  public AwaitingApprovalException(String workflowName, String requestId) {
    super(workflowName);
    this.requestId = requestId;
  }
}
