/*
 * Unchecked exception recording the workflow whose script rejected a request, and its exit code,
 * where null stands for a timeout or a failed run.
 */
package com.misario.pki.certman.model.workflows;

import lombok.Getter;

public class RejectedByScriptException extends RuntimeException {
  @Getter private final String workflowName;
  @Getter private final Integer exitCode;

  public RejectedByScriptException(String workflowName, Integer exitCode) {
    // A null exit code selects the timeout text; otherwise the code is formatted in, so workflow W
    // with code 2 reads "non-zero exit code '2'".
    super(exitCode == null
			? String.format("Request was rejected as the script associated with workflow '%s' timed out", workflowName)
			: String.format("Request was rejected due to non-zero exit code '%d' from a script associated with workflow '%s'", exitCode, workflowName));
    this.workflowName = workflowName;
    this.exitCode = exitCode;
  }

	public RejectedByScriptException(String workflowName, Throwable cause) {

		super(String.format("Request was rejected as the script associated with workflow '%s' failed to run", workflowName), cause);
		this.workflowName = workflowName;
		// The exit code is null here as well, so only the presence of a cause tells this case from
		// a timeout.
		this.exitCode = null;
	}
}
