/*
 * Matches stored workflow definitions against certificate events and runs each matching workflow's
 * one configured action on the event's resource, alongside create, read, update and delete of
 * those definitions with validation. The event methods each build Mongo criteria, in-memory
 * predicates and a list of candidate actions. processWorkflows then loads enabled workflows for
 * the event name, highest priority first, and hands each one to the action whose action string
 * equals its doAction. onExpiryTimer works the other way round: it loads expiry workflows first,
 * then queries the certificates due for each one. An exception thrown by an action leaves the
 * event methods and stops later workflows; only the expiry loop catches it, per certificate.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.model.workflows.IssueApprovalCreationException;
import com.misario.pki.certman.model.workflows.RejectedByScriptException;
import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.repositories.WorkflowRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.workflow.CertificateEvent;
import com.misario.pki.certman.service.workflow.WorkflowAction;
import com.misario.pki.certman.service.workflow.WorkflowActions;
import com.misario.pki.certman.service.workflow.WorkflowSelectors;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.token.CertificateRequestTokenProvider;
import com.misario.pki.certman.utils.token.CertificateTokenProvider;
import com.misario.pki.certman.utils.token.TokenProvider;
import com.misario.pki.certman.utils.token.TokenUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class WorkflowService {

	private final CertificateService certificateService;
	private final WorkflowRepository workflowRepo;
	private final ApprovalService approvalService;
	private final TeamsService teamsService;
	private final MongoUserDetailsService userService;
	/**
	 * Used directly by select for ad-hoc queries over both workflows and certificates, outside the
	 * repository.
	 */
	private final MongoTemplate mongoTemplate;
	private final EmailService emailService;
	private final WebhookService webhookService;
	private final ScriptService scriptService;

	public WorkflowService(WorkflowRepository workflowRepo,
						   ApprovalService approvalService,
						   TeamsService teamsService,
						   MongoUserDetailsService userService,
						   MongoTemplate mongoTemplate,
						   EmailService emailService,
						   CertificateService certificateService,
						   WebhookService webhookService,
						   ScriptService scriptService) {
		this.workflowRepo = workflowRepo;
		this.approvalService = approvalService;
		this.teamsService = teamsService;
		this.userService = userService;
		this.mongoTemplate = mongoTemplate;
		this.emailService = emailService;
		this.certificateService = certificateService;
		this.webhookService = webhookService;
		this.scriptService = scriptService;
	}

	public List<Workflow> getAllWorkflows() {
		return workflowRepo.findAll();
	}

	/**
	 * A missing ID is reported as 422 Unprocessable Entity rather than an empty result.
	 */
	public Workflow getWorkflow(String id) {
		return workflowRepo.findById(id)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no Workflow with ID " + id));
	}

	/**
	 * validateData may fill defaults on the passed object and throws before anything is written if
	 * the definition is invalid.
	 */
	public Workflow addWorkflow(Workflow workflow) {
		return workflowRepo.insert(validateData(workflow));
	}

	public void deleteWorkflow(String id) {
		// Checked first so that deleting an unknown ID gives a 422 error instead of succeeding
		// silently.
		if(!workflowRepo.existsById(id)) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A Workflow with ID " + id + " was not found");
		}
		workflowRepo.deleteById(id);
	}

	/**
	 * Partial update: only non-null fields of newWorkflow overwrite the stored ones, so a field
	 * cannot be set back to null through this method.
	 */
	public Workflow updateWorkflow(String id, Workflow newWorkflow) {

		var currentWorkflow = workflowRepo.findById(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A Workflow with ID " + id + " was not found"));

		DataUtils.CopyOnlyNonNullProperties(newWorkflow, currentWorkflow);

		// Validation runs on the merged object, so the name check sees the final name and the
		// stored ID together.
		validateData(currentWorkflow);

		return workflowRepo.save(currentWorkflow);
	}





	/**
	 * ANDs every criterion into one query, lets the finalizer add sorting or paging, and then
	 * keeps only the results that pass every predicate in memory. With an empty matchers list,
	 * allMatch is true and every queried result is kept.
	 */
	private <T> List<T> select(Class<T> clazz, Collection<Criteria> criteria, Function<Query, Query> finalizer, Collection<Predicate<T>> matchers) {
		return mongoTemplate.query(clazz)
				.matching(finalizer.apply(Query.query(new Criteria().andOperator(criteria))))
				.stream()
				.filter(resource -> matchers.stream().allMatch(matcher -> matcher.test(resource)))
				.toList();
	}

	/**
	 * Every caller's criteria are extended with the enabled flag and the event name, and the
	 * results are sorted by priority in descending order, so a workflow with priority 10 runs
	 * before one with priority 0.
	 */
	private List<Workflow> selectWorkflows(String workflowEvent, List<Criteria> mongoSelectors, List<Predicate<Workflow>> listSelectors) {
		var allMongoSelectors = Stream.concat(
				mongoSelectors.stream(),
				Stream.of(WorkflowSelectors.whereEnabled, WorkflowSelectors.whereEventIs(workflowEvent)));

		return select(Workflow.class, allMongoSelectors.toList(), q -> q.with(Sort.by(Sort.Direction.DESC, "priority")), listSelectors);
	}

	private <T> Map<String, WorkflowAction<T>> actionMapFromList(List<WorkflowAction<T>> actions) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so each action list
		// may hold at most one action per action string.
		return actions.stream().collect(Collectors.toMap(WorkflowAction::actionString, Function.identity()));
	}

	private <T> void executeWorkflow(Workflow workflow, Map<String, WorkflowAction<T>> actionMap, T resource) {
		// Defaults to running interrupting actions as well.
		executeWorkflow(workflow, actionMap, resource, true);
	}

	/**
	 * Looks up the action by the workflow's doAction string. If no action matches, the workflow is
	 * skipped with a warning and nothing is thrown.
	 */
	private <T> void executeWorkflow(Workflow workflow, Map<String, WorkflowAction<T>> actionMap, T resource, boolean runInterrupts) {

		// Find the action matching the workflow's action string
		var action = actionMap.get(workflow.getDoAction());
		if(action != null) {
			// With runInterrupts true every found action runs; with false, an action is run only
			// when it reports that it cannot interrupt this workflow, and otherwise the skip is
			// logged.
			if(runInterrupts || !action.canInterrupt(workflow)) {
				action.performAction(workflow, resource);
			} else {
				// Workflow has been interrupted and should not be run.
				KLogger.Write(String.format("Workflow '%s' with ID '%s' of type '%s' was bypassed.", workflow.getName(), workflow.getId(), workflow.getDoAction()), KLogger.LOG_LEVEL_INFO);
			}
		} else {
			KLogger.Write(String.format("Workflow '%s' with ID '%s' was not run, as no valid action was found matching the action string '%s'", workflow.getName(), workflow.getId(), workflow.getDoAction()), KLogger.LOG_LEVEL_WARN);
		}
	}

	private <T> void processWorkflows(String workflowEvent, List<Criteria> mongoSelectors, List<Predicate<Workflow>> listSelectors, List<WorkflowAction<T>> actions, T resource) {
		// Defaults runInterrupts to true.
		processWorkflows(workflowEvent, mongoSelectors, listSelectors, actions, resource, true);
	}

	private <T> void processWorkflows(String workflowEvent, List<Criteria> mongoSelectors, List<Predicate<Workflow>> listSelectors, List<WorkflowAction<T>> actions, T resource, boolean runInterrupts) {

		// The map is built once per event and shared by every selected workflow, which are then
		// dispatched one after another in priority order.
		var actionMap = actionMapFromList(actions);

		selectWorkflows(workflowEvent, mongoSelectors, listSelectors)
				.forEach(workflow -> executeWorkflow(workflow, actionMap, resource, runInterrupts));
	}



	/**
	 * The same approval action instance is registered on its own and is also handed to RunScript.
	 * runInterrupts is passed through so that callers can suppress interrupting actions, and
	 * forRenewalOfCertId is recorded on any approval that is created.
	 */
	public void onRequest(CertificateRequestApi request, boolean runInterrupts, String forRenewalOfCertId) throws AwaitingApprovalException, RejectedByScriptException {

		// Approval action
		WorkflowActions.ObtainApproval<CertificateRequestApi> approvalAction = new WorkflowActions.ObtainApproval<>(approvalService,
				(workflow, req, approval) -> {
					// Without a CSR the request carries a DN and a P12 password. The password is
					// encrypted in place on the caller's request object before that request is
					// stored on the approval, so the stored data never holds it in clear.
					if(DataUtils.StrIsEmpty(req.getCsr())) {
						try {
							req.setP12Password(Crypto.EncryptPassword(req.getP12Password()));
						} catch (Exception e) {
							KLogger.Write("Whilst creating an approval for a certificate request there was an error when attempting to encrypt the P12 password supplied by the user. Possible causes are that the master password may not be set correctly, there was an error generating the AES encryption key or some other crypto error. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
							// The detailed cause goes only to the log; the caller receives a
							// generic message.
							throw new IssueApprovalCreationException("There was an error processing the approval. Contact an administrator who can examine the system logs for this time period.");
						}
						approval.setRequestFromCsr(false);
						approval.setCsrGeneratorName(req.getCsrGeneratorName());
						approval.setRequestedDn(req.getDn());
					} else {
						approval.setRequestFromCsr(true);
						// For CSR requests the DN comes from the CSR itself, not from the
						// request's DN field.
						approval.setRequestedDn(CertUtils.DnFromCsr(req.getCsr()));
					}
					approval.setRequestedIssuerName(req.getCaName());
					approval.setRequestData(req);
					approval.setForRenewalOfCertId(forRenewalOfCertId);

					return approval;
				});



		// The DN regex selector is tested against the requested DN, or against the DN parsed from
		// the CSR when the request gives none. User and team selectors come from the logged-in
		// user, if there is one.
		processWorkflows(
				// Workflow Event
				"Certificate Requested",
				// Mongo Selectors
				List.of(userService.getMaybeLoggedInUser().map(WorkflowSelectors::whereMatchesUser).orElse(new Criteria()),
						userService.getMaybeLoggedInUser().map(CertManUser::getTeamsIds).map(WorkflowSelectors::whereMatchesTeamIds).orElse(new Criteria()),
						WorkflowSelectors.whereMatchesIssuer(request.getIssuerId())),
				// List Selectors
				List.of(new WorkflowSelectors.DnRegexSelector(DataUtils.StrIsEmpty(request.getDn()) ? CertUtils.DnFromCsr(request.getCsr()) : request.getDn())),
				// Actions
				List.of(new WorkflowActions.RunScript<>(scriptService, new CertificateRequestTokenProvider(), r -> userService.getMaybeLoggedInUser(), Optional.of(approvalAction)),
						approvalAction,
						new WorkflowActions.SendEmail<>(emailService, String.format("Email sent to [emailaddress] for requested issuance of certificate with DN: [[%s], Issuer Name: [[%s]", request.getDn(), request.getIssuerName()),
								WorkflowActions.noAdditionalRecipients(),
								WorkflowActions.ownerTokenProvider(r -> userService.getLoggedInUser().getEmail()),
								new CertificateRequestTokenProvider(),
								WorkflowActions.alwaysSend()),
						new WorkflowActions.TriggerWebhook<>(webhookService, new CertificateRequestTokenProvider())),
				// Resource that will be passed through to the actions.
				request,
				// interrupts
				runInterrupts);
	}





	/**
	 * Bundles the revocation request with its certificate so that all revocation actions and token
	 * providers receive one resource.
	 */
	public record RevokeData(RevokeCertificateApi revocation, CertManCertificate certificate){}

	/**
	 * Calls the processWorkflows overload without runInterrupts, so interrupting actions always
	 * run here.
	 */
	public void onRequestRevoke(RevokeCertificateApi revocation,
								CertManCertificate certificate)
			throws IssueApprovalCreationException,
			AwaitingApprovalException,
			RejectedByScriptException {

        WorkflowActions.ObtainApproval<RevokeData> approvalAction = new WorkflowActions.ObtainApproval<>(approvalService,
				(workflow, data, approval) -> {
					// Reads the captured revocation and certificate rather than the data
					// parameter; both refer to the same objects, because the resource passed below
					// is built from them.
					approval.setRequestedIssuerName(revocation.getCaName());
					approval.setRequestedDn(certificate.getSubjectDn());
					approval.setRevokeRequestData(revocation);
					approval.setCertToRevoke(certificate);

					return approval;
				});

		// One provider is shared by the script, email and webhook actions; it projects RevokeData
		// onto its certificate before supplying tokens.
		TokenProvider<RevokeData> tokenProvider = TokenUtils.map(RevokeData::certificate,
				new CertificateTokenProvider(emailService.getSettings(), certificateService, userService));

		processWorkflows(
				// Workflow Event
				"Certificate Revocation Requested",
				// Mongo Selectors
				List.of(userService.getMaybeLoggedInUser().map(WorkflowSelectors::whereMatchesUser).orElse(new Criteria()),
						userService.getMaybeLoggedInUser().map(CertManUser::getTeamsIds).map(WorkflowSelectors::whereMatchesTeamIds).orElse(new Criteria()),
						WorkflowSelectors.whereMatchesIssuer(certificate.getIssuerId())),
				// List Selectors
				List.of(new WorkflowSelectors.DnRegexSelector(certificate.getSubjectDn())),
				// Actions
				List.of(new WorkflowActions.RunScript<>(scriptService, tokenProvider, r -> userService.getMaybeLoggedInUser(), Optional.of(approvalAction)),
						approvalAction,
						new WorkflowActions.SendEmail<>(emailService, String.format("Email sent to [emailaddress] for requested revocation of certificate with ID: %s, DN: [[%s], Issuer DN: [[%s], Serial Number: %s",
								certificate.getId(), certificate.getSubjectDn(), certificate.getIssuerDn(), certificate.getSerialNumber()),
								WorkflowActions.noAdditionalRecipients(),
								WorkflowActions.ownerTokenProvider(r -> userService.getLoggedInUser().getEmail()),
								tokenProvider,
								WorkflowActions.alwaysSend()),
						new WorkflowActions.TriggerWebhook<>(webhookService, tokenProvider)),
				// Resource that will be passed through to the actions.
				new RevokeData(revocation, certificate));
	}

    /**
     * For ISSUED and REVOKED, workflows are matched on the certificate's owner and its team. For
     * every other event they are matched on the logged-in user and that user's teams. The issuer
     * and the DN regex always come from the certificate.
     */
    public void onCertificateEvent(CertificateEvent trigger, CertManCertificate certificate) {

		// Looked up once and reused for both the user selector and the script's user context.
		var maybeOwner = userService.findById(certificate.getOwnerUserId());

		// The email wording maps ISSUED to issuance, DELETED to deletion, REVOKED to revocation,
		// and any other event to importing. Emails for non-ISSUED events are always sent. For
		// ISSUED they are skipped only when the team exists and dontSendEmailsOnIssue is true; a
		// missing team or a null flag means send. The certificate's extra emails are added as
		// recipients, and Set.of rejects duplicate or null entries.
		processWorkflows(
				// Workflow Event
				trigger.getDbString(),
				// Mongo Selectors: issued and revoked events match on the certificate's owner and team, others on the logged in user
				List.of((trigger == CertificateEvent.ISSUED || trigger == CertificateEvent.REVOKED) ? maybeOwner.map(WorkflowSelectors::whereMatchesUser).orElse(new Criteria()) : userService.getMaybeLoggedInUser().map(WorkflowSelectors::whereMatchesUser).orElse(new Criteria()),
						(trigger == CertificateEvent.ISSUED || trigger == CertificateEvent.REVOKED) ? WorkflowSelectors.whereMatchesTeamIds(new String[]{certificate.getTeamId()}) : userService.getMaybeLoggedInUser().map(CertManUser::getTeamsIds).map(WorkflowSelectors::whereMatchesTeamIds).orElse(new Criteria()),
						WorkflowSelectors.whereMatchesIssuer(certificate.getIssuerId())),
				// List Selectors
				List.of(new WorkflowSelectors.DnRegexSelector(certificate.getSubjectDn())),
				// Actions
				List.of(	 new WorkflowActions.RunScript<>(scriptService,
								 new CertificateTokenProvider(emailService.getSettings(), certificateService, userService),
								 r -> maybeOwner,
								 Optional.empty()),
						 new WorkflowActions.SendEmail<>(emailService, String.format("Email sent to [emailaddress] for %s of certificate with ID: %s, DN: [[%s], Issuer DN: [[%s], Serial Number: %s",
						trigger == CertificateEvent.ISSUED ? "issuance" : (trigger == CertificateEvent.DELETED ? "deletion" : (trigger == CertificateEvent.REVOKED ? "revocation" : "importing")), certificate.getId(), certificate.getSubjectDn(), certificate.getIssuerDn(), certificate.getSerialNumber()),
						r -> Set.of(certificate.getExtraEmails()),
						WorkflowActions.ownerTokenProvider(r -> userService.findById(certificate.getOwnerUserId()).map(CertManUser::getEmail).orElse(null)),
						new CertificateTokenProvider(emailService.getSettings(), certificateService, userService),
						data -> (trigger != CertificateEvent.ISSUED) || teamsService.getTeam(certificate.getTeamId()).map(team -> !DataUtils.FalseIfNull(team.getDontSendEmailsOnIssue())).orElse(true)),
								 new WorkflowActions.TriggerWebhook<>(webhookService,
										 new CertificateTokenProvider(emailService.getSettings(), certificateService, userService))),
						// Resource that will be passed through to the actions.
						certificate);
    }

	/**
	 * Meant to be called periodically. No user is logged in here, so each certificate's owner is
	 * looked up to serve as the script's user context and as an email recipient.
	 */
	public void onExpiryTimer() {

		KLogger.Write("Running expiry workflows", KLogger.LOG_LEVEL_INFO);

		// Built once and reused for every expiry workflow and certificate. Reminder emails are
		// skipped only when the certificate's team exists and has dontSendReminderEmails set to
		// true.
		var actionMap = actionMapFromList(List.of(
				new WorkflowActions.RunScript<>(scriptService,
						new CertificateTokenProvider(emailService.getSettings(), certificateService, userService),
						c -> userService.findById(c.getOwnerUserId()),
						Optional.empty()),
				new WorkflowActions.SendEmail<>(emailService, "Email sent to [emailaddress] for expiration of certificate with ID: [certid], DN: [[[certsubject]], Issuer: DN [[[certissuer]], Serial Number: [[[serialnum]] in [daystoexpiry] days",
						certificate -> {
							// Copied into a HashSet because Set.of is immutable and the owner's
							// email still has to be added.
							var emails = new HashSet<>(Set.of(certificate.getExtraEmails()));
							// An owner who cannot be found simply adds no recipient.
							userService.findById(certificate.getOwnerUserId()).map(CertManUser::getEmail).ifPresent(emails::add);
							return emails;
						},
						TokenUtils.emptyTokenProvider(),
						new CertificateTokenProvider(emailService.getSettings(), certificateService, userService),
						certificate -> teamsService.getTeam(certificate.getTeamId()).map(team -> !DataUtils.FalseIfNull(team.getDontSendReminderEmails())).orElse(true)),
				new WorkflowActions.TriggerWebhook<>(webhookService,
						new CertificateTokenProvider(emailService.getSettings(), certificateService, userService))
		));

		// No extra selectors are applied; all enabled expiry workflows are returned, highest
		// priority first.
		var expiryWorkflows = selectWorkflows("Certificate Expiring", List.of(), List.of());

		expiryWorkflows.forEach(workflow -> {

			// Captured once per workflow, so all of its day windows share the same reference time.
			var now = Instant.now();

			// Only match certificates that expire within the day ending on one of the selected expiry-reminder days
			var expiryCriteria = new Criteria().orOperator(IntStream.of(workflow.getExpiringInDays())
				.mapToObj(days -> {
					var end = now.plus(days, ChronoUnit.DAYS);
					var start = end.minus(1, ChronoUnit.DAYS);
					return Criteria.where("validTo").gte(start).lt(end);
				})
				.toList());

			// The workflow's own filters are applied here to certificate fields, because
			// certificates rather than workflows are being queried. A filter is added only when it
			// is set, so a null or empty value means no restriction.
			List<Criteria> mongoCriteria = new ArrayList<>();
			if(workflow.getWhereUserIds() != null && workflow.getWhereUserIds().length > 0) {
				mongoCriteria.add(Criteria.where("ownerUserId").in((Object[]) workflow.getWhereUserIds()));
			}
			if(workflow.getWhereTeamIds() != null && workflow.getWhereTeamIds().length > 0) {
				mongoCriteria.add(Criteria.where("teamId").in((Object[]) workflow.getWhereTeamIds()));
			}
			if(workflow.getWhereIssuerIds() != null && workflow.getWhereIssuerIds().length > 0) {
				mongoCriteria.add(Criteria.where("caId").in((Object[]) workflow.getWhereIssuerIds()));
			}
			if(!DataUtils.StrIsEmpty(workflow.getWhereDnMatchesRegEx())) {
				mongoCriteria.add(Criteria.where("subjectDn").regex(workflow.getWhereDnMatchesRegEx()));
			}

			// Only non-revoked certificates with expiry tracking enabled are considered.
			mongoCriteria.add(Criteria.where("revoked").is(false));
			mongoCriteria.add(Criteria.where("trackExpiry").is(true));
			mongoCriteria.add(expiryCriteria);

			// AtomicInteger gives the lambda a counter it can change, since captured locals must
			// be effectively final.
			AtomicInteger totalCertificates = new AtomicInteger();
			select(CertManCertificate.class,mongoCriteria, Function.identity(), List.of())
					.forEach(certificate -> {
						// Each certificate is isolated in its own try block, so one failure is
						// logged with the workflow and certificate IDs and the remaining
						// certificates are still processed.
						try {
							// The count is taken before execution, so it includes certificates
							// whose action failed.
							totalCertificates.getAndIncrement();
							executeWorkflow(workflow, actionMap, certificate);
						} catch (Exception e) {
							KLogger.Write(String.format("Unable to execute workflow with ID: %s on expiring certificate with ID: %s, Subject DN: %s",
									workflow.getId(), certificate.getId(), certificate.getSubjectDn()), KLogger.LOG_LEVEL_ERROR);
						}
					});


			// Logs only when something matched, so the periodic run stays quiet for idle
			// workflows.
			if(totalCertificates.get() > 0) {
				KLogger.Write(String.format("Expiry workflow with ID: %s matched against %d certificates", workflow.getId(), totalCertificates.get()), KLogger.LOG_LEVEL_INFO);
			}
		});

	}









	/**
	 * Mutates and returns the same object. Invalid data raises ResponseStatusException, mostly
	 * with status 206 Partial Content and with 400 Bad Request for bad expiry days.
	 */
	public Workflow validateData(Workflow workflow) {

		if(DataUtils.StrIsEmpty(workflow.getName())) {
			throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "name cannot be empty.");
		}

		// The workflow's own ID is excluded from the check, so an update that keeps its name
		// passes.
		if(workflowRepo.existsByIdNotAndName(workflow.getId(), workflow.getName())) {
			throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "A workflow with the name '" + workflow.getName() + "' already exists");
		}

		if(workflow.getEnabled() == null) {
			workflow.setEnabled(false);
		}

		if(workflow.getPriority() == null) {
			workflow.setPriority(0);
		}

		// This default must be set before the unboxing check on useCustomDecisionClass further
		// down, which would throw on null.
		if(workflow.getUseCustomDecisionClass() == null) {
			workflow.setUseCustomDecisionClass(false);
		}

		if(workflow.getDoAction() == null || workflow.getDoAction().isEmpty()) {
			throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "doAction cannot be empty.");
		}

		if(workflow.getOnAction() == null || workflow.getOnAction().isEmpty()) {
			throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "onAction cannot be empty.");
		}

		// For example, [0, 7] fails the "above 0" check, while [30, 7, 7] passes that check but
		// leaves a set of size 2 against length 3 and fails the uniqueness check. anyMatch stops
		// at the first value below 1, which only cuts short a case that throws anyway.
		if(workflow.getOnAction().equals("Certificate Expiring")) {
			if(workflow.getExpiringInDays() == null || workflow.getExpiringInDays().length == 0) {
				throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Expiring In Days cannot be empty when Certificate Expiring is selected.");
			} else {
				var uniqueInts = new HashSet<Integer>();
				var outOfBounds = Arrays.stream(workflow.getExpiringInDays()).anyMatch(x -> {
					uniqueInts.add(x);
					return x < 1;
				});
				if(outOfBounds) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Expiring In Days values must be above 0.");
				}
				if(uniqueInts.size() != workflow.getExpiringInDays().length) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Expiring In Days values must be unique.");
				}
			}
		}

		if(workflow.getUseCustomDecisionClass()) {
			if(workflow.getCustomDecisionClass() == null || workflow.getCustomDecisionClass().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The option to use a custom decision class was specified but 'Custom Decision Class' has not been set");
			}
		}

		// A doAction value not listed here passes without action-specific checks.
		switch (workflow.getDoAction()) {
			case "Run Script" -> {
				// run script
				if(DataUtils.StrIsEmpty(workflow.getScriptId())) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Run Script action was specified but the 'Script' to run was empty");
				}
				// Using script as an approval?
				workflow.setUseScriptAsApproval(DataUtils.FalseIfNull(workflow.getUseScriptAsApproval()));
				if(workflow.getUseScriptAsApproval()) {
					workflow.setApprovalFromType("Script");
				}
			}
			case "Send Email" -> {
				// send email
				if(workflow.getEmailAddresses() == null || workflow.getEmailAddresses().length == 0) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Send Email action was specified but 'Email Addresses' has not been set");
				}
				if(DataUtils.StrIsEmpty(workflow.getEmailSubject())) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Send Email action was specified but 'Email Subject' has not been set");
				}
				if(DataUtils.StrIsEmpty(workflow.getEmailBody())) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Send Email action was specified but 'Email Body' has not been set");
				}
			}
			case "Trigger Webhook" -> {
				// trigger webhook
				if(workflow.getWebhooks() == null || workflow.getWebhooks().length == 0) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Trigger Webhook action was specified but no 'Webhooks' have been set");
				}
				if(!DataUtils.StrIsEmpty(workflow.getWebhookTemplate())) {
					if(!workflow.getWebhookTemplate().contains("[PAYLOAD]")) {
						throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Trigger Webhook action was specified and 'Webhook Template' was supplied, but did not contain a '[PAYLOAD]' token");
					}
				}
				// A null payload is stored as an empty string.
				if(workflow.getWebhookPayload() == null) {
					workflow.setWebhookPayload("");
				}
				// The XOR fails when exactly one of the header name and the header value is null;
				// both set, or both null, passes.
				if(workflow.getWebhookHeader() == null ^ workflow.getWebhookHeaderValue() == null) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Trigger Webhook action was specified with only one of 'Webhook Header' and 'Webhook Header Value'");
				}
				if(workflow.getIsWebhookPayloadString() == null) {
					workflow.setIsWebhookPayloadString(false);
				}
			}
			case "Call Custom Class" -> {
				// custom action class
				if(workflow.getCustomActionClass() == null || workflow.getCustomActionClass().isEmpty()) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Call Custom Class option was specified but 'Custom Class' has not been set");
				}
			}
			case "Obtain Approval" -> {
				// Validate the fields relating to approvals
				if(workflow.getApprovalFromType() == null || workflow.getApprovalFromType().isEmpty()) {
					throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Obtain Approval option was specified but the 'Approval From Type' has not been set");
				} else {
					// The type is compared case-insensitively. Any type other than User or Team is
					// accepted without further checks.
					if(workflow.getApprovalFromType().compareToIgnoreCase("User") == 0) {
						if(workflow.getApproveUserIds() == null || workflow.getApproveUserIds().length == 0) {
							throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Approval from User option was specified but 'Approve Users' have not been set");
						}
					} else if(workflow.getApprovalFromType().compareToIgnoreCase("Team") == 0) {
						if(workflow.getApproveTeamIds() == null || workflow.getApproveTeamIds().length == 0) {
							throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The Approval from Team option was specified but 'Approve Teams' have not been set");
						}
					}
				}
			}
		}

		return workflow;
	}

}
