/*
 * Builds the concrete steps a workflow can perform on a resource of type T: running a script,
 * raising an approval request, sending email and calling webhooks, plus helper functions that
 * supply default recipients, owner-email tokens and send predicates. Each step reads its settings
 * from the Workflow passed in and hands the real work to an injected service. Steps that need
 * approval stop the workflow by throwing AwaitingApprovalException with the new request's id. A
 * script used as approval either rejects at once with RejectedByScriptException or settles its
 * pending request later, when its future completes. RunScript reuses ObtainApproval.createRequest
 * and that record's approvalService, so both paths create and settle requests through the same
 * ApprovalService.
 */
package com.misario.pki.certman.service.workflow;

import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.model.workflows.RejectedByScriptException;
import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.service.ApprovalService;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.service.ScriptService;
import com.misario.pki.certman.service.WebhookService;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;
import com.misario.pki.certman.utils.token.TokenProvider;
import com.misario.pki.certman.utils.token.TokenUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkflowActions
{
	/**
	 * Default for SendEmail's getAdditionalRecipients: an empty immutable set, so only the
	 * workflow's own addresses are used.
	 */
	public static <T> Function<T, Set<String>> noAdditionalRecipients()
	{
		return (t) -> Set.of();
	}

	/**
	 * Resolves only the token named owneremail, ignoring case, by calling the supplied function;
	 * every other token name resolves to null.
	 */
	public static <T> TokenProvider<T> ownerTokenProvider(Function<T, String> getOwnerEmail)
	{
		return (t, tokenName) ->
		{
			if (tokenName.equalsIgnoreCase("owneremail"))
			{
				return getOwnerEmail.apply(t);
			}
			else
			{
				return null;
			}
		};
	}

	/**
	 * Default shouldSend predicate: it never skips a send.
	 */
	public static <T> Predicate<T> alwaysSend()
	{
		return t -> true;
	}

	/**
	 * approvalAction is optional; without it the script never acts as approval, even when the
	 * workflow's flag asks for it.
	 */
	public record RunScript<T>(ScriptService scriptService, TokenProvider<T> tokenProvider, Function<T, Optional<CertManUser>> getOwner, Optional<ObtainApproval<T>> approvalAction) implements WorkflowAction<T>
	{
		@Override
		public String actionString()
		{
			return "Run Script";
		}

		@Override
		public boolean canInterrupt(Workflow workflow)
		{
			// A null flag counts as false, so the step interrupts only when the workflow
			// explicitly sets it.
			return DataUtils.FalseIfNull(workflow.getUseScriptAsApproval());
		}

		@Override
		public void performAction(Workflow workflow, T resource) throws AwaitingApprovalException, RejectedByScriptException
		{
			KLogger.Write("Workflow '" + workflow.getName() + "'. Running script with ID: '" + workflow.getScriptId() + "'", KLogger.LOG_LEVEL_DEBUG);

			// Both conditions are needed: the workflow flag, and an ObtainApproval to raise the
			// request. The same boolean is passed to runScript.
			boolean usingApproval = DataUtils.FalseIfNull(workflow.getUseScriptAsApproval()) && approvalAction.isPresent();
			CompletableFuture<Integer> exitCodeFuture = scriptService.runScript(workflow.getScriptId(), workflow.getScriptArguments(), tokenProvider, getOwner, resource, usingApproval);

			// A null future means the script never started. When the script stands in for approval
			// this rejects; otherwise the method returns and the workflow carries on.
			if (exitCodeFuture == null)
			{
				KLogger.Write("Workflow '" + workflow.getName() + "' failed to run script. See text logs for more details", KLogger.LOG_LEVEL_DEBUG);
				if (usingApproval)
				{
					throw new RejectedByScriptException(workflow.getName(), (Throwable) null);
				}
				return;
			}


			// A future that is already complete is checked inline. Exit code 0 lets the workflow
			// continue; for example, exit code 2 throws RejectedByScriptException carrying 2.
			if (usingApproval && exitCodeFuture.isDone())
			{
				try
				{
					Integer exitCode = exitCodeFuture.join();

					// A null exit code (the script timed out or failed) is treated here as a
					// rejection.
					if (exitCode == null || exitCode != 0)
					{
						throw new RejectedByScriptException(workflow.getName(), exitCode);
					}
				}
				catch (CancellationException | CompletionException e)
				{
					// join wraps a failure in CompletionException and reports a cancelled future
					// as CancellationException; both end in a rejection.
					KLogger.Write("Workflow '" + workflow.getName() + "' failed to run script: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
					throw new RejectedByScriptException(workflow.getName(), e);
				}
			}
			else
			{
				// The script is still running, or is not used as approval. When it stands in for
				// approval, a pending request is raised now and settled when the future completes.
				ApprovalRequest approval = null;

				if (usingApproval)
				{
					// The request is created and stored before the callback is attached, so its id
					// is available both to the callback and to the exception thrown below.
					approval = approvalAction.get().createRequest(workflow, resource);
				}

				// The lambda needs an effectively final variable, so approval is copied here.
				ApprovalRequest finalApproval = approval;
				// The callback may run on another thread after performAction has returned, so its
				// outcome reaches the workflow only through the approval service.
				exitCodeFuture.thenAccept(exitCode ->
				{
					if (exitCode == null)
					{
						KLogger.Write("Workflow '" + workflow.getName() + "' finished running script (timed out).", KLogger.LOG_LEVEL_DEBUG);
					}
					else
					{
						KLogger.Write("Workflow '" + workflow.getName() + "' finished running script with exit code '" + exitCode + "'.", KLogger.LOG_LEVEL_DEBUG);
					}


					// Exit code 0 approves the pending request; a null (timed-out) or non-zero
					// code rejects it, matching the inline branch above.
					if (finalApproval != null)
					{
						// Script takes the place of approval so run approval here
						if (exitCode != null && exitCode == 0)
						{
							approvalAction.get().approvalService.approveRequest(null, finalApproval.getId(), "Approved by script with ID: " + workflow.getScriptId());
						}
						else
						{
							approvalAction.get().approvalService.rejectRequest(null, finalApproval.getId(), "Rejected by script with ID: " + workflow.getScriptId());
						}
					}
				}).exceptionally(ex ->
				{
					// exceptionally covers failures of the script future and of the thenAccept
					// body alike, so a pending request is rejected rather than left awaiting.
					if (finalApproval != null)
					{
						approvalAction.get().approvalService.rejectRequest(null, finalApproval.getId(), "Rejected by script with ID: " + workflow.getScriptId() + " due to error");
					}

                    KLogger.Write("Workflow '" + workflow.getName() + "' failed to run script: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
					return null;
				});

				// Throwing after the callback is attached halts the workflow on the request id.
				// Without approval the method returns normally while the script keeps running.
				if (approval != null)
				{
					throw new AwaitingApprovalException(workflow.getName(), approval.getId());
				}
			}
		}
	}

	/**
	 * Lets the caller add resource-specific details to a request before it is saved; the returned
	 * object, not the argument, is what gets stored.
	 */
	public interface ApprovalProvider<T>
	{
		ApprovalRequest finaliseApproval(Workflow workflow, T resource, ApprovalRequest approvalRequest);
	}

	public record ObtainApproval<T>(ApprovalService approvalService, ApprovalProvider<T> approvalProvider) implements WorkflowAction<T>
	{
		@Override
		public String actionString()
		{
			return "Obtain Approval";
		}

		@Override
		public boolean canInterrupt(Workflow workflow)
		{
			return true;
		}

		/**
		 * Copies the approver settings and the triggering action from the workflow, marks the
		 * request as awaiting approval, and stamps it with the current time and the logged-in
		 * username. The provider finalises it, and the value returned by addApproval is what
		 * callers use for the id.
		 */
		public ApprovalRequest createRequest(Workflow workflow, T resource)
		{
			ApprovalRequest approval = new ApprovalRequest();
			approval.setWorkflowId(workflow.getId());
			approval.setWorkflowName(workflow.getName());
			approval.setOnAction(workflow.getOnAction());
			approval.setApprovalFromType(workflow.getApprovalFromType());
			approval.setApprovedStatus(ApprovalRequest.STATUS_AWAITING_APPROVAL);
			approval.setApproveTeamIds(workflow.getApproveTeamIds());
			approval.setApproveUserIds(workflow.getApproveUserIds());
			approval.setTimeRaised(new Date());
			approval.setRequestingUserName(UserUtils.GetLoggedInUsername());
			approval = approvalProvider.finaliseApproval(workflow, resource, approval);
			return approvalService.addApproval(approval);
		}

		@Override
		public void performAction(Workflow workflow, T resource) throws AwaitingApprovalException
		{
			// This always throws, so a workflow never passes this step in the same run.
			throw new AwaitingApprovalException(workflow.getName(), createRequest(workflow, resource).getId());
		}
	}

	public record SendEmail<T>(EmailService emailService, String logMessage, Function<T, Set<String>> getAdditionalRecipients, TokenProvider<T> recipientTokenProvider,
							   TokenProvider<T> tokenProvider, Predicate<T> shouldSend) implements WorkflowAction<T>
	{
		@Override
		public String actionString()
		{
			return "Send Email";
		}

		@Override
		public void performAction(Workflow workflow, T resource)
		{
			// When the predicate rejects the resource, no recipients are computed and nothing is
			// sent.
			if (!shouldSend.test(resource))
			{
				return;
			}

			// Recipients are the extra addresses plus the workflow's addresses after token
			// replacement. Blank results are dropped and the set removes duplicates. For example,
			// extras {a@x} with workflow addresses [a@x, a token resolving to blank] give {a@x}.
			// getEmailAddresses must not be null, since Arrays.stream throws on null.
			Set<String> emails = Stream.concat(getAdditionalRecipients.apply(resource).stream(), Arrays.stream(workflow.getEmailAddresses())
							.map(it -> TokenUtils.replaceTokens(recipientTokenProvider, resource, it)))
					.filter(Predicate.not(String::isBlank))
					.collect(Collectors.toSet());

			emailService.sendEmail(logMessage, emails, workflow.getEmailSubject(), workflow.getEmailBody(), resource, tokenProvider);
		}
	}

	public record TriggerWebhook<T>(WebhookService webhookService, TokenProvider<T> tokenProvider) implements WorkflowAction<T>
	{
		@Override
		public String actionString()
		{
			return "Trigger Webhook";
		}

		@Override
		public void performAction(Workflow workflow, T resource)
		{
			Map<String, String> headers = new HashMap<>();
			// The header map holds at most one entry, added only when a header name is set; its
			// value may still be null.
			if (workflow.getWebhookHeader() != null)
			{
				headers.put(workflow.getWebhookHeader(), workflow.getWebhookHeaderValue());
			}

			webhookService.sendWebhook(workflow.getWebhooks(), headers, workflow.getWebhookPayload(), workflow.getIsWebhookPayloadString(), workflow.getWebhookTemplate(), resource, tokenProvider);
		}
	}
}
