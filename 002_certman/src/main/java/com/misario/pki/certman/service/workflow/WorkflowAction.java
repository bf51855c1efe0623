/*
 * A single workflow step run against a resource of type T; interruption is off unless an
 * implementation overrides canInterrupt.
 */
package com.misario.pki.certman.service.workflow;

import com.misario.pki.certman.model.workflows.Workflow;

public interface WorkflowAction<T>
{
	void performAction(Workflow workflow, T resource);

	String actionString();

	default boolean canInterrupt(Workflow workflow)
	{
		return false;
	};
}
