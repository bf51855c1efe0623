/*
 * Unchecked exception that carries only the given message, with no cause.
 */
package com.misario.pki.certman.model.workflows;

public class IssueApprovalCreationException extends RuntimeException {
  public IssueApprovalCreationException(String msg) {
    super(msg);
  }
}
