/*
 * Spring service that manages certificate records kept in MongoDB and the actions users take on
 * them. It handles per-user visibility, search, owner and team changes, import, issuance, renewal,
 * revocation, key-data download, chain building and dashboard counts. Issuance goes requestCert
 * (generates a CSR) → requestCertFromCsr (checks issuer, user, team and workflows) →
 * issueCertificate (dispatches on CA type) → request and certificate records saved → email and
 * workflow event; requestCert then wraps the result in a PKCS12 and may keep it for a retention
 * period. Renewal fills gaps in the request from the old certificate before taking one of those
 * paths, then links old and new records. Revocation resolves the certificate and CA, checks
 * permissions and request workflows, then calls revokeCertAtCa. Apart from the injected
 * repositories and services and the configured result limit, no state is shared between calls;
 * each method reads the current user and system settings afresh.
 */
package com.misario.pki.certman.service;

import com.google.api.client.util.Lists;
import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.ca.rules.DnRestriction;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.CertificateRequest;
import com.misario.pki.certman.model.certs.CertificateSearch;
import com.misario.pki.certman.model.certs.SavedCertificateSearch;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.ChangeCertAttribsApi;
import com.misario.pki.certman.model.certs.api.ChangeOwnerApi;
import com.misario.pki.certman.model.certs.api.ChangeTeamApi;
import com.misario.pki.certman.model.certs.api.ImportCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateResponseApi;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.model.keys.CertKeyStoreEntry;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.api.AvailableOwnersApi;
import com.misario.pki.certman.model.users.api.AvailableTeamsApi;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.model.workflows.IssueApprovalCreationException;
import com.misario.pki.certman.model.workflows.RejectedByScriptException;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.CertKeyStoreRepository;
import com.misario.pki.certman.repositories.CertSearchRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.CertificateRequestRepository;
import com.misario.pki.certman.repositories.CsrGeneratorRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.service.ca.MicrosoftCertificateService;
import com.misario.pki.certman.service.ca.ejbca.EjbcaCertificateService;
import com.misario.pki.certman.service.generator.CsrGenerator;
import com.misario.pki.certman.service.workflow.CertificateEvent;
import com.misario.pki.certman.service.workflow.RunWorkflows;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;

import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.server.ResponseStatusException;

/**
 * Request-scoped behaviour comes only from the security context and the current system settings,
 * which are read on each call, so one singleton instance serves all users. Visibility rules based
 * on the users-can-see-certs setting are applied separately in findAll, findById,
 * getCertsByValidity and the query-based search, and must be kept in step when a new mode is
 * added.
 */
@Service
public class CertificateService {

    @Autowired private CertKeyStoreRepository keyStoreRepository;
    @Autowired private CertAuthorityRepository caRepository;
    /**
     * Main store of certificate records; almost every method reads or writes through it, and the
     * statistics counts at the end are derived queries on it.
     */
    @Autowired private CertificateRepository certRepository;
    /**
     * Holds one record per CSR sent to an issuer or supplied on import; certificates point back to
     * it through csrId, which renewal uses to find the previous CSR or generator.
     */
    @Autowired private CertificateRequestRepository certRequestRepository;
    @Autowired private CsrGeneratorRepository csrGeneratorRepository;
    /**
     * Used directly where repository methods cannot express the query: distinct-value lookups on
     * the raw collection and the dynamically built search query.
     */
    @Autowired MongoTemplate mongoTemplate;
    @Autowired private MicrosoftCertificateService microsoftCertificateService;
    @Autowired private LocalCertificateService localCertificateService;
    /**
     * Injected as a lazy-resolution proxy, so the real bean is looked up on first call instead of
     * when this service is constructed; the same applies to the email and workflow services below.
     */
    @Autowired @Lazy private EjbcaCertificateService ejbcaCertificateService;
    @Autowired @Lazy private EmailService emailService;
    @Autowired private MongoUserDetailsService userService;
    @Autowired TeamsService teamsService;
    @Autowired LocalCaConfigRepository localCaConfigRepository;
    /**
     * Supplies the DN restriction check that every CSR passes through in requestCertFromCsr before
     * a team is resolved or an issuer is contacted.
     */
    @Autowired DnRestrictionsService dnRestrictionsService;
    @Autowired @Lazy WorkflowService workflowService;
    @Autowired CertSearchRepository certSearchRepo;

    /**
     * Upper bound on the number of documents any dynamic search returns; applied as the query
     * limit regardless of the requested page size. The property has no default, so the application
     * context cannot start without it.
     */
    @Value("${certs.maxtoreturn}") int maxCertsToReturn;

    /**
     * Returns everything, newest validFrom first, to admins or when all users may see all
     * certificates. In own-certificates mode only records whose owner username equals the caller's
     * are returned; in any other mode, records whose teamId is among the caller's teams. Only the
     * first branch has an explicit sort order; the others come in repository order.
     */
    public List<CertManCertificate> findAll(){
        if (UserUtils.LoggedInUserIsAdmin() || CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_ALL_CERTS)
            return this.certRepository.findAllByOrderByValidFromDesc();
        else {
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS)
                return this.certRepository.findCertManCertificatesByOwnerUsername(loggedInUsername);
            else {
                // A user with no teams yields an empty id list, and an "in" query on an empty list
                // matches nothing, so such a user sees no certificates in team mode.
                List<CertManTeam> usersTeams = this.teamsService.getTeamsForUsername(loggedInUsername);
                List<String> userTeamIds = usersTeams.stream()
                        .map(team -> team.getId())
                        .collect(Collectors.toList());
                return this.certRepository.findCertManCertificatesByTeamIdIsIn(userTeamIds);
            }
        }
    }

    public DnRestriction getDnRestriction(String id) {
        return dnRestrictionsService.getDnRestriction(id);
    }

    /**
     * Loads one certificate and returns it only if the caller may see it, otherwise an empty
     * Optional, so callers cannot tell "missing" from "hidden". Admins and the see-all mode always
     * pass. A certificate with no teamId is returned to any caller in every mode, including
     * own-certificates mode, because that test comes before the mode check.
     */
    public Optional<CertManCertificate> findById(String id) {
        Optional<CertManCertificate> cert = this.certRepository.findById(id);
        if (!cert.isPresent())
            return Optional.empty();

        if (UserUtils.LoggedInUserIsAdmin())
            return cert;

        if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_ALL_CERTS)
            return cert;

        // If there is no team assigned to the certificate for whatever reason, return it
        if (DataUtils.StrIsEmpty(cert.get().getTeamId()))
            return cert;
        else {
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS) {
                // Owner matching is case-insensitive here, e.g. owner "Alice" is visible to
                // logged-in user "alice".
                if (cert.get().getOwnerUsername().compareToIgnoreCase(loggedInUsername) == 0)
                    return cert;
            }
            else {
                // Team mode: the certificate is visible when its teamId is one of the caller's
                // team ids; membership of a team is the only test, ownership is not considered.
                List<CertManTeam> usersTeams = this.teamsService.getTeamsForUsername(loggedInUsername);
                List<String> userTeamIds = usersTeams.stream()
                        .map(team -> team.getId())
                        .collect(Collectors.toList());
                if (userTeamIds.contains(cert.get().getTeamId()))
                    return cert;
            }
        }

        // If we got here, the user is not allowed to see the certificate
        return Optional.empty();
    }

    /**
     * The DN is passed through the same space-stripping normalisation used for search input, so
     * "CN=a, O=b" and "CN=a,O=b" look up the same records. No visibility filtering is applied;
     * issuer-chain methods below rely on seeing every record.
     */
    public List<CertManCertificate> findBySubjectDn(String subjectDn) {
        return this.certRepository.findCertManCertificateBySubjectDn(CertUtils.RemoveSpacesFromDN(subjectDn));
    }

    /**
     * Plain repository lookup of a request record by id with no per-user filtering.
     */
    public Optional<CertificateRequest> getCsrById(String id) {
        return this.certRequestRepository.findById(id);
    }

    /**
     * Unlike findAll, the expiry-window query runs first and the visibility rules are then applied
     * in memory with the same three modes, so the repository always returns every certificate in
     * the window before filtering.
     */
    public List<CertManCertificate> getCertsByValidity(Date from, Date to) {
        List<CertManCertificate> certs = this.certRepository.findExpiringBetween(from, to);
        if (UserUtils.LoggedInUserIsAdmin() || CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_ALL_CERTS) {
            return certs;
        }
        else {
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS) {
                // Own-certificates mode compares the owner username case-insensitively, matching
                // the rule used in findById.
                return certs.stream()
                        .filter(cert -> cert.getOwnerUsername().compareToIgnoreCase(loggedInUsername) == 0)
                        .collect(Collectors.toList());
            }
            else {
                List<CertManTeam> usersTeams = this.teamsService.getTeamsForUsername(loggedInUsername);
                List<String> userTeamIds = usersTeams.stream()
                        .map(team -> team.getId())
                        .collect(Collectors.toList());
                return certs.stream()
                        .filter(cert -> userTeamIds.contains(cert.getTeamId()))
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Deletes a certificate after three checks: it must exist (404), the caller must resolve to a
     * user record, and the caller must be an admin or the owner by user id (422 otherwise). CA
     * certificates still in use as the current certificate of a configured issuer or Local CA are
     * refused. After deletion the DELETED workflow event is fired with the in-memory copy, since
     * the record itself is gone.
     */
    public void delete(String id) {
        Optional<CertManCertificate> cert = this.certRepository.findById(id);
        if (!cert.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A certificate with ID " + id + " was not found");
        }

        CertManCertificate certObj = cert.get();
        CertManUser user = this.userService.loadCertManUserByUsername(UserUtils.GetLoggedInUsername());

        if (user == null) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. You must be the owner or an administrator");
        }

        if (!user.isAdmin()) {
            // Owner comparison is by user id, case-insensitively, not by username as in the
            // visibility checks.
            if (user.getId().compareToIgnoreCase(certObj.getOwnerUserId()) != 0) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. You must be the owner or an administrator");
            }
        }

        // A CA certificate is protected only while the issuer or Local CA it is linked to still
        // exists and that CA's subject DN equals this certificate's subject DN (case-insensitive);
        // a stale link or a different DN lets the delete proceed.
        if (certObj.getIsCa()) {
            if (!DataUtils.StrIsEmpty(certObj.getIssuerId())) {
                Optional<CertAuthority> ca = this.caRepository.findById(certObj.getIssuerId());
                if (ca.isPresent()) {
                    if (ca.get().getCaSubjectDn().compareToIgnoreCase(certObj.getSubjectDn()) == 0) {
                        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. This certificate is associated with issuer: " + ca.get().getCaName());
                    }
                }
            }
            if (!DataUtils.StrIsEmpty(certObj.getLocalCaId())) {
                Optional<LocalCaConfig> ca = this.localCaConfigRepository.findById(certObj.getLocalCaId());
                if (ca.isPresent()) {
                    if (ca.get().getSubjectDn().compareToIgnoreCase(certObj.getSubjectDn()) == 0) {
                        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. This certificate is associated with Local CA: " + ca.get().getName());
                    }
                }
            }
        }

        // The record is removed before logging and notification, so a failure in the workflow call
        // after this point does not undo the deletion.
        this.certRepository.deleteById(id);
        KLogger.Write("Certificate with ID: " + certObj.getId() + ", Subject: [" + certObj.getSubjectDn() + "], Issuer: [" + certObj.getIssuerDn() + "] and Serial Number: " + certObj.getSerialNumber() + " was deleted", KLogger.LOG_LEVEL_INFO);

        // Run workflow notifications
        this.workflowService.onCertificateEvent(CertificateEvent.DELETED, certObj);
    }

    public void genericQueryTest() {

    }

    /**
     * Reads the raw collection named "certificates" directly, bypassing entity mapping, and
     * returns each distinct issuerDn once; the name must match where certificate documents are
     * stored. The result order is whatever the database returns.
     */
    public List<String> getIssuers() {
        return Lists.newArrayList(this.mongoTemplate.getCollection("certificates").distinct("issuerDn", String.class));
    }

    /**
     * Same distinct lookup as getIssuers but over ownerUsername, for populating owner choices in
     * saved searches.
     */
    public List<String> getOwners() {
        return Lists.newArrayList(this.mongoTemplate.getCollection("certificates").distinct("ownerUsername", String.class));
    }

    /**
     * Turns a stored search definition into a one-off CertificateSearch and runs it through the
     * query builder, which also applies the caller's visibility rules. Unknown search id gives
     * 404. Relative date options are resolved against the current time on every run, so the same
     * saved search returns different windows on different days.
     */
    public List<CertManCertificate> search(String searchId) {
        UserUtils.GetLoggedInUsername();

        Optional<SavedCertificateSearch> searchOpt = this.certSearchRepo.findById(searchId);
        if (!searchOpt.isPresent())
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no saved search with ID " + searchId);

        SavedCertificateSearch savedSearch = searchOpt.get();

        CertificateSearch newSearch = new CertificateSearch();
        // Copying first pre-fills every field the two classes share; the steps below then override
        // the fields whose saved form differs from the query form.
        DataUtils.CopyNonNullProperties(savedSearch, newSearch);

        // If the user selected All Issuer, then ignore this setting in the search
        if (savedSearch.getIssuerDn() != null && savedSearch.getIssuerDn().length() > 0)
            if (savedSearch.getIssuerDn().compareToIgnoreCase("All Issuers") == 0)
                newSearch.setIssuerDn(null);

        // If the user selected All Owners, then ignore this setting in the search
        if (savedSearch.getOwnerUsername() != null && savedSearch.getOwnerUsername().length() > 0)
            if (savedSearch.getOwnerUsername().compareToIgnoreCase("All Owners") == 0)
                newSearch.setOwnerUsername(null);

        // If the user selected All Teams, then ignore this setting in the search
        if (savedSearch.getTeamName() != null && savedSearch.getTeamName().length() > 0)
            if (savedSearch.getTeamName().compareToIgnoreCase("All Teams") == 0)
                newSearch.setTeamId(null);
            else
                newSearch.setTeamId(this.teamsService.getTeamByName(savedSearch.getTeamName()).orElseThrow(() ->
                        new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no team called '" + savedSearch.getTeamName() + "'")).getId());

        // Clearing both ends disables the range, since the query builder adds a date criterion
        // only when both its from and to values are set.
        if (!savedSearch.isIncludeValidFrom()) {
            newSearch.setValidFromFrom(null);
            newSearch.setValidFromTo(null);
        }

        if (!savedSearch.isIncludeValidTo()) {
            newSearch.setValidToFrom(null);
            newSearch.setValidToTo(null);
        }

        Date now = new Date();

        // Calculate the expiring date range
        if (savedSearch.isIncludeExpiringInNext()) {
            // Applied after the include-validTo clearing, so it overrides any stored validTo
            // range. Example: with 30 days, a run now produces validTo between now and now plus 30
            // days, and the query builder will then sort soonest expiry first if no validFrom
            // range is also set.
            newSearch.setValidToFrom(now);
            Date validTo = Date.from(now.toInstant().plus(savedSearch.getExpiringInNextDays(), ChronoUnit.DAYS));
            newSearch.setValidToTo(validTo);
        }

        // Calculate the issued in last x days
        if (savedSearch.isIncludeIssuedInLastDays()) {
            // Example: with 7 days, validFrom runs from seven days ago up to now, and this
            // replaces any stored validFrom range.
            Date validFrom = Date.from(now.toInstant().minus(savedSearch.getIssuedInLastDays(), ChronoUnit.DAYS));
            newSearch.setValidFromFrom(validFrom);
            newSearch.setValidFromTo(now);
        }

        // Calculate the status
        newSearch.setStatus(savedSearch.getCertStatus());

        // Get the number of certificates to retrieve
        newSearch.setCertsPerPage(savedSearch.getCertsPerPage());

        // Delegates to the query builder, so visibility filtering, sorting and the result cap are
        // applied the same way as for an ad-hoc search.
        return this.search(newSearch);
    }

    /**
     * Builds one MongoDB query from whichever fields are filled in; empty strings and half-open
     * date ranges are ignored. Spring Data's Query refuses a second criterion on a key it already
     * holds, which shapes two steps below: the active-status date test and the visibility filters.
     * Any failure, including an invalid regular expression typed by the user, is logged and
     * reported as a generic 422.
     */
    public List<CertManCertificate> search(@RequestBody CertificateSearch searchItems) {

        try {
            // onlyValidTo chooses the sort: it stays true only when a validTo range is given and
            // no validFrom range is; validToAdded records that the validTo key is already taken.
            boolean onlyValidTo = false;
            boolean validToAdded = false;

            Query q = new Query();
            // Both bounds are inclusive, e.g. from 1 March to 31 March also matches a validTo
            // exactly at either instant.
            if (searchItems.getValidToFrom() != null && searchItems.getValidToTo() != null) {
                q.addCriteria(Criteria.where("validTo").gte(searchItems.getValidToFrom()).lte(searchItems.getValidToTo()));
                onlyValidTo = true;
                validToAdded = true;
            }
            if (searchItems.getValidFromFrom() != null && searchItems.getValidFromTo() != null) {
                q.addCriteria(Criteria.where("validFrom").gte(searchItems.getValidFromFrom()).lte(searchItems.getValidFromTo()));
                // A validFrom range switches the sort back to newest-issued-first even when a
                // validTo range was also given.
                onlyValidTo = false;
            }
            if (searchItems.getSubjectDn() != null && searchItems.getSubjectDn().length() > 0) {
                // Subject is matched as an unanchored regular expression after stripping spaces,
                // so "CN=web" matches any subject containing that text and regex metacharacters in
                // the input keep their meaning.
                String subjectDn = CertUtils.RemoveSpacesFromDN(searchItems.getSubjectDn());
                q.addCriteria(Criteria.where("subjectDn").regex(subjectDn));
            }
            if (searchItems.getIssuerDn() != null && searchItems.getIssuerDn().length() > 0) {
                String issuerDn = CertUtils.RemoveSpacesFromDN(searchItems.getIssuerDn());
                // Issuer, unlike subject, must match the normalised DN exactly.
                q.addCriteria(Criteria.where("issuerDn").is(issuerDn));
            }
            if (searchItems.getOwnerUsername() != null && searchItems.getOwnerUsername().length() > 0) {
                // Exact, case-sensitive owner match, unlike the case-insensitive comparisons used
                // in findById.
                q.addCriteria(Criteria.where("ownerUsername").is(searchItems.getOwnerUsername()));
            }
            if (searchItems.getSerialNum() != null && searchItems.getSerialNum().length() > 0) {
                // Serial number is also a partial regex match, so a fragment finds every serial
                // containing it.
                q.addCriteria(Criteria.where("serialNumber").regex(searchItems.getSerialNum()));
            }

            if (searchItems.getTeamId() != null && searchItems.getTeamId().length() > 0) {
                q.addCriteria(Criteria.where("teamId").is(searchItems.getTeamId()));
            }

            if (searchItems.getStatus() != null && searchItems.getStatus().length() > 0) {
                // "active" means not revoked, not renewed and not yet expired; "revoked" and
                // "renewed" test one flag each; any other status value adds no criterion.
                if (searchItems.getStatus().equals("revoked")) {
                    q.addCriteria(Criteria.where("revoked").is(true));
                } else if (searchItems.getStatus().equals("active")) {
                    q.addCriteria(Criteria.where("revoked").is(false));
                    q.addCriteria(Criteria.where("renewed").is(false));
                    // The expiry test is skipped when the search already set a validTo range,
                    // because adding validTo a second time would make the query builder throw; in
                    // that case the user's range alone decides expiry.
                    if (!validToAdded) {
                        q.addCriteria(Criteria.where("validTo").gte(new Date()));
                    }
                } else if (searchItems.getStatus().equals("renewed")) {
                    q.addCriteria(Criteria.where("renewed").is(true));
                }
            }

            if (searchItems.getExtraInfo() != null && searchItems.getExtraInfo().length() > 0) {
                // extraDetails is a free-text regex match, with the same partial-match behaviour
                // as subject.
                q.addCriteria(Criteria.where("extraDetails").regex(searchItems.getExtraInfo()));
            }

            // If they are not an admin and the system does not allow all certs to be seen, add further filters
            if (!UserUtils.LoggedInUserIsAdmin() && CmSettings.GetCurrentVersion().getUsersCanSeeCerts() != CertManSettings.USERS_SEE_ALL_CERTS) {
                String loggedInUsername = UserUtils.GetLoggedInUsername();
                if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS) {
                    // Wrapped in an $and operator so it does not collide with an ownerUsername
                    // criterion added from the search form; both then have to hold, so filtering
                    // on another user's name returns nothing.
                    q.addCriteria(new Criteria().andOperator(Criteria.where("ownerUsername").is(loggedInUsername)));
                }
                else {
                    List<CertManTeam> usersTeams = this.teamsService.getTeamsForUsername(loggedInUsername);
                    List<String> userTeamIds = usersTeams.stream()
                            .map(team -> team.getId())
                            .collect(Collectors.toList());
                    // Also placed under $and so it can coexist with a teamId criterion from the
                    // form. Example: searching team X while belonging only to teams Y and Z
                    // requires teamId = X and teamId in [Y, Z], which matches nothing.
                    q.addCriteria(new Criteria().andOperator(Criteria.where("teamId").in(userTeamIds)));
                }
            }

            // If only an expiry period was given, sort by expiry date with the soonest first, otherwise show the latest issued first
            if (onlyValidTo) {
                // Only a pure expiry search sorts ascending on validTo, putting the certificates
                // that expire soonest first.
                q.with(Sort.by(Sort.Direction.ASC, "validTo"));
            }
            else {
                q.with(Sort.by(Sort.Direction.DESC, "validFrom"));
            }

            // The configured cap applies to every search, so a search matching more documents
            // returns only the first ones in the chosen sort order.
            q.limit(maxCertsToReturn);

            // The full query is written to the text log at debug level, which helps explain
            // unexpected search results.
            KLogger.WriteTextLog("Certificate Search Query: " + q.getQueryObject().toJson(), KLogger.LOG_LEVEL_DEBUG);
            long beginQueryTime = System.nanoTime();

            List<CertManCertificate> results = this.mongoTemplate.find(q, CertManCertificate.class);

            long endQueryTime = System.nanoTime();
            double queryTimeMillis = (endQueryTime - beginQueryTime) / 1000000;
            KLogger.WriteTextLog("Query Time: " + String.format("%.3f", queryTimeMillis) + " milliseconds", KLogger.LOG_LEVEL_DEBUG);
            return results;
        }
        catch (Exception e) {
            // The detailed cause goes only to the log; the caller gets a fixed message so that
            // database errors are not echoed back.
            KLogger.Write("There was an error searching the certificates. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error searching the certificates. Check the entered data is correct");
        }
    }

    /**
     * Admins get every team, other users only their own; each is reduced to id and name for
     * selection lists.
     */
    public List<AvailableTeamsApi> getAvailableTeams() {
        List<AvailableTeamsApi> availableTeams = new ArrayList<>();

        List<CertManTeam> teams = null;
        if (UserUtils.LoggedInUserIsAdmin()) {
            teams = this.teamsService.getAllTeams();
        }
        else {
            teams = this.teamsService.getTeamsForUsername(UserUtils.GetLoggedInUsername());
        }

        for(CertManTeam team : teams) {
            AvailableTeamsApi t = new AvailableTeamsApi();
            t.setId(team.getId());
            t.setName(team.getName());
            availableTeams.add(t);
        }

        return availableTeams;
    }

    /**
     * Builds the owners a caller may pick: admins get every user, others get every member of each
     * team they belong to plus themselves. A HashSet is used so a user shared by several teams is
     * added once, which depends on how AvailableOwnersApi defines equality. The returned list
     * order is not defined.
     */
    public List<AvailableOwnersApi> getAvailableOwners() {

        HashSet<AvailableOwnersApi> availableUsers = new HashSet<>();

        if (UserUtils.LoggedInUserIsAdmin()) {
            List<CertManUser> allUsers = this.userService.getAll();
            for (CertManUser cmUser : allUsers) {
                AvailableOwnersApi u = new AvailableOwnersApi();
                u.setUsername(cmUser.getUsername());
                u.setId(cmUser.getId());
                availableUsers.add(u);
            }
        }
        else {
            String username = UserUtils.GetLoggedInUsername();
            // A logged-in username without a stored user record cannot have team memberships
            // looked up, so this is reported as 422.
            Optional<CertManUser> currentOwnerOpt = this.userService.findByUsername(username);
            if (!currentOwnerOpt.isPresent()) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to locate the logged in user");
            }

            CertManUser currentOwner = currentOwnerOpt.get();
            String[] currentOwnerTeamIds = currentOwner.getTeamsIds();

            for (String teamId : currentOwnerTeamIds) {
                List<CertManUser> usersInTeam = this.teamsService.getMembersByTeamId(teamId);
                for (CertManUser cmUser : usersInTeam) {
                    AvailableOwnersApi u = new AvailableOwnersApi();
                    u.setUsername(cmUser.getUsername());
                    u.setId(cmUser.getId());
                    availableUsers.add(u);
                }
            }

            // Adds the caller's own entry, so a caller with no teams still gets at least
            // themselves as a choice.
            if (!availableUsers.contains(username)) {
                AvailableOwnersApi u = new AvailableOwnersApi();
                u.setUsername(currentOwner.getUsername());
                u.setId(currentOwner.getId());
                availableUsers.add(u);
            }
        }

        return new ArrayList<>(availableUsers);
    }

    /**
     * Reassigns ownership after these checks: both ids present, certificate and both users exist,
     * caller is the owner or an admin, and a non-admin caller shares at least one team with the
     * new owner. Admins skip both permission checks. The change is recorded in the certificate
     * history and log with old and new owners.
     */
    public CertManCertificate changeOwner(ChangeOwnerApi changeOwner) {
        if (changeOwner.getCertId() == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for certId was provided");
        }
        if (changeOwner.getToUserId() == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for getToUserId was provided");
        }

        Optional<CertManCertificate> certOpt = this.certRepository.findById(changeOwner.getCertId());
        if (!certOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not find a certificate with ID " + changeOwner.getCertId());
        }

        CertManCertificate cert = certOpt.get();

        // Captured before the overwrite below so the history entry and log can name the previous
        // owner.
        String originalOwnerUsername = cert.getOwnerUsername();
        String originalOwnerUserId = cert.getOwnerUserId();

        String username = UserUtils.GetLoggedInUsername();
        Optional<CertManUser> loggedInUserOpt = this.userService.findByUsername(username);
        if (!loggedInUserOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unable to locate the logged in user");
        }

        CertManUser loggedInUser = loggedInUserOpt.get();

        Optional<CertManUser> newOwnerOpt = this.userService.findById(changeOwner.getToUserId());
        if (!newOwnerOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Could not find new owner from ID: " + changeOwner.getToUserId());
        }

        CertManUser newOwner = newOwnerOpt.get();
        String[] newOwnerTeamIds = newOwner.getTeamsIds();
        String[] loggedInUserTeamIds = loggedInUser.getTeamsIds();

        // Ownership is compared by exact user id; a certificate with no owner id can therefore
        // only be reassigned by an admin.
        if (cert.getOwnerUserId() == null || (!cert.getOwnerUserId().equals(loggedInUser.getId()))) {
            if (!UserUtils.LoggedInUserIsAdmin()) {
                KLogger.Write("User " + loggedInUser.getUsername() + " is not the current owner of the certificate with ID: " + changeOwner.getCertId() + " nor are they an admin", KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User " + loggedInUser.getUsername() + " is not the current owner of the certificate with ID: " + changeOwner.getCertId() + " nor are they an admin");
            }
        }

        boolean ownerInSameTeamOrAdmin = false;

        // Example: caller in teams [A, B], new owner in [C, B]: the loop stops at B and the change
        // is allowed. With no shared team only an admin may proceed.
        for (String loggedInUserTeam : loggedInUserTeamIds) {
            if (Arrays.stream(newOwnerTeamIds).anyMatch(loggedInUserTeam::equals)) {
                ownerInSameTeamOrAdmin = true;
                break;
            }
        }

        if (!ownerInSameTeamOrAdmin) {
            if (!UserUtils.LoggedInUserIsAdmin()) {
                KLogger.Write("User " + loggedInUser.getUsername() + " attempted to change the owner of certificate with ID: " + changeOwner.getCertId() + " but they user they selected is not a member of any team the current user is in. Change owner failed", KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Standard users can only change certificate owners between users in the same teams. Otherwise admin access is requried");
            }
        }

        // Both id and username are updated together because other methods filter by username
        // (visibility, search) and others by id (delete, revoke).
        cert.setOwnerUserId(newOwner.getId());
        cert.setOwnerUsername(newOwner.getUsername());
        cert.addHistoryEvent("owner changed", "Owner changed from  '" + originalOwnerUsername + "' to '" + newOwner.getUsername() + "'");
        CertManCertificate savedCert = this.certRepository.save(cert);
        KLogger.Write("Changed owner of certificate with ID: " + savedCert.getId() + ", Subject: [" + savedCert.getSubjectDn() + "] from user: " + originalOwnerUsername + " (id:" + originalOwnerUserId + ") to user: " + newOwner.getUsername() + " (id: " + newOwner.getId() + ")", KLogger.LOG_LEVEL_INFO);
        return savedCert;
    }

    /**
     * Moves a certificate to another team. Required ids give 404 when missing. The caller must be
     * the owner or an admin, and a non-admin may only move it into a team they are a member of.
     * The current team is looked up only for the history text and may be missing.
     */
    public CertManCertificate moveTeam(ChangeTeamApi changeTeam) {
        if (changeTeam.getCertId() == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for certId was provided");
        }
        if (changeTeam.getToTeamId() == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for toTeamId was provided");
        }

        Optional<CertManCertificate> cert = this.certRepository.findById(changeTeam.getCertId());
        if (!cert.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not find a certificate with ID " + changeTeam.getCertId());
        }

        CertManTeam currentTeam = null;
        try {
            // A lookup failure for the current team is swallowed so that certificates whose team
            // was deleted can still be moved out of it.
            if (cert.get().getTeamId() != null && !cert.get().getTeamId().isEmpty()) {
                currentTeam = this.teamsService.getTeamById(cert.get().getTeamId());
            }
        }
        catch (Exception e) {
            // The current team may no longer exist, continue without it
        }

        // The target team is not guarded by a try, so a missing target team aborts the move with
        // whatever error getTeamById raises.
        CertManTeam toTeam = this.teamsService.getTeamById(changeTeam.getToTeamId());

        String username = UserUtils.GetLoggedInUsername();
        Optional<CertManUser> currentOwnerOpt = this.userService.findByUsername(username);
        if (!currentOwnerOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unable to locate the logged in user");
        }
        CertManUser currentOwner = currentOwnerOpt.get();

        // Ownership test by exact user id; admins fall through.
        if (!cert.get().getOwnerUserId().equals(currentOwner.getId())) {
            if (!UserUtils.LoggedInUserIsAdmin()) {
                KLogger.Write("User " + currentOwner.getUsername() + " is not the current owner of the certificate with ID: " + changeTeam.getCertId(), KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User " + currentOwner.getUsername() + " is not the current owner of the certificate with ID: " + changeTeam.getCertId());
            }
        }

        List<CertManTeam> usersTeams = this.teamsService.getTeamsForUsername(UserUtils.GetLoggedInUsername());
        // Non-admins may only move certificates into one of their own teams; admins may target any
        // team.
        if (!usersTeams.stream().filter(o -> o.getId().equals(toTeam.getId())).findFirst().isPresent()) {
            if (!UserUtils.LoggedInUserIsAdmin()) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Only an administrator may move certificates between teams");
            }
        }

        cert.get().setTeamId(changeTeam.getToTeamId());

        // Placeholder text is used when the previous team could not be resolved, so the history
        // entry and log stay readable.
        String currentTeamName = currentTeam != null ? currentTeam.getName() : "No current team";
        String currentTeamId = currentTeam != null ? currentTeam.getId() : "No Id";

        cert.get().addHistoryEvent("team changed", "Moved from team '" + currentTeamName + "' to team '" + toTeam.getName() + "' by user " + username);

        CertManCertificate savedCert = this.certRepository.save(cert.get());
        KLogger.Write("Moved certificate with ID: " + savedCert.getId() + ", Subject: [" + savedCert.getSubjectDn() + "] from team: " + currentTeamName + " (id:" + currentTeamId + ") to team: " + toTeam.getName() + " (id: " + toTeam.getId() + ")", KLogger.LOG_LEVEL_INFO);
        return savedCert;
    }

    // Ensures that a user has permissions to use a given CA
    private CertManUser userHasPermissionsForCa(String caId, String usernameFromWorkflow) throws Exception {
        // A username passed in from a workflow takes the place of the logged in user
        String username = UserUtils.GetLoggedInUsername();
        // When a workflow acts on a user's behalf, that username replaces the logged-in one, so
        // permissions are checked for the workflow's user.
        if (!DataUtils.StrIsEmpty(usernameFromWorkflow)) {
            username = usernameFromWorkflow;
        }

        Optional<CertManUser> userOpt = this.userService.findByUsername(username);
        if (!userOpt.isPresent()) {
            throw new Exception("User " + username + " does not have permissions for this issuer");
        }

        // There is no admin exemption: every user, administrators included, needs the CA id in
        // their authorised list. A null or empty list is reported separately so the message tells
        // the operator to configure authorised CAs. The resolved user is returned for later
        // ownership checks.
        List<String> authCas = this.userService.getAuthorisedCas(userOpt.get().getId());

        if (authCas != null && authCas.size() != 0) {
            if (!authCas.contains(caId)) {
                throw new Exception("User " + username + " does not have permissions for this issuer");
            }
        }
        else {
            throw new Exception("User " + username + " does not have permissions on any CA. Set authorisedCas for the user/team");
        }

        return userOpt.get();
    }

    /**
     * Unchecked persistence helper; the callers in this class perform the permission checks before
     * using it.
     */
    public CertManCertificate save(CertManCertificate cert) {
        return this.certRepository.save(cert);
    }

    /**
     * Admin-only update of certificate fields. Because only non-null properties are copied, a
     * field left null in the request keeps its stored value and cannot be cleared through this
     * method. The change, as JSON, goes into both the log and the certificate history.
     */
    public Optional<CertManCertificate> updateCertAttribs(String certId, ChangeCertAttribsApi attribs) {

        if (!UserUtils.LoggedInUserIsAdmin()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Only admins can change certificate attributes");
        }

        // Uses the visibility-aware findById; for an admin this always returns the record if it
        // exists.
        Optional<CertManCertificate> certOpt = findById(certId);
        if (!certOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + certId);
        }

        CertManCertificate cert = certOpt.get();
        KLogger.Write("Received request to update certificate attributes to: " + DataUtils.ObjectToJsonString(attribs), KLogger.LOG_LEVEL_INFO);

        DataUtils.CopyNonNullProperties(attribs, cert);
        cert.addHistoryEvent("details updated", "User " + UserUtils.GetLoggedInUsername() + " updated the certificate details to: " + DataUtils.ObjectToJsonString(attribs));

        return Optional.of(this.save(cert));
    }

    /**
     * Imports an existing certificate. The owner defaults to the caller, and an admin may name
     * another owner by id. The team is the one requested (non-admins must belong to it) or,
     * failing that, the owner's only team. Re-importing a known certificate can update its revoked
     * flag but always ends in 409. On success the record is saved, an IMPORTED event fires, and a
     * revoked import from a Local CA issuer is also revoked there.
     */
    public CertManCertificate importCert(ImportCertificateApi importData) {
        try {
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            Optional<CertManUser> userOpt = this.userService.findByUsername(loggedInUsername);
            if (!userOpt.isPresent()) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to import certificate. There is no user with username " + loggedInUsername);
            }

            CertManUser selectedUser = userOpt.get();

            boolean loggedInUserIsAdmin = UserUtils.LoggedInUserIsAdmin();

            // Parsing the supplied certificate data happens here; a parse error lands in the
            // generic catch below and becomes 422.
            CertManCertificate cert = new CertManCertificate(importData.getCertData());

            cert.setOwnerUserId(selectedUser.getId());
            cert.setOwnerUsername(selectedUser.getUsername());

            // If we are an admin and an owner user ID was supplied, ensure they exist and assign the ID
            if (loggedInUserIsAdmin) {
                if (importData.getOwnerUserId() != null && !importData.getOwnerUserId().isEmpty()) {
                    Optional<CertManUser> ownerUserOpt = this.userService.findById(importData.getOwnerUserId());
                    if (!ownerUserOpt.isPresent()) {
                        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to import certificate. There is no user with ID " + importData.getOwnerUserId());
                    }
                    // selectedUser is reassigned so that the team fallback below uses the named
                    // owner's teams rather than the admin's.
                    selectedUser = ownerUserOpt.get();

                    cert.setOwnerUserId(importData.getOwnerUserId());
                    cert.setOwnerUsername(ownerUserOpt.get().getUsername());
                }
            }

            if (importData.getTeamId() != null && !importData.getTeamId().isEmpty()) {
                CertManTeam team = this.teamsService.getTeamById(importData.getTeamId());
                // If we are not an admin, check we are a member of the team the cert is imported into
                if (!loggedInUserIsAdmin) {
                    // Membership is checked for the logged-in user, not the selected owner.
                    if (!this.teamsService.userIsMemberOfTeam(loggedInUsername, team)) {
                        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Non administrators can only import certificates into their own teams. User " + loggedInUsername + " attempted to assign cert to team " + team.getName());
                    }
                }
                cert.setTeamId(team.getId());
            }
            else {
                // The fallback needs exactly one team: an owner with none or with several both
                // fail here, since there is no way to choose.
                if (selectedUser.getTeamsIds().length != 1) {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to import certificate. No teamId was provided and the selected owner (" + selectedUser.getUsername() + ") is a member of more than one team");
                }
                cert.setTeamId(selectedUser.getTeamsIds()[0]);
            }

            // Revocation fields are copied as supplied; they describe revocation that happened
            // outside this system.
            cert.setImported(true);
            cert.setRevoked(importData.getRevoked());
            cert.setRevocationReason(importData.getRevocationReason());
            cert.setRevocationTime(importData.getRevocationTime());
            cert.setImportTime(new Date());
            cert.setMsTemplateName(importData.getMsTemplateName());
            cert.setExtraDetails(importData.getExtraInfo());

            CertAuthority certIssuer = null;
            // An issuer id is optional, but if one is given it must exist; only then can a revoked
            // import be pushed to a Local CA below.
            if (importData.getCertIssuerId() != null && !importData.getCertIssuerId().isEmpty()) {
                // If an issuer ID was supplied, ensure this is valid
                Optional<CertAuthority> ca = this.caRepository.findById(importData.getCertIssuerId());
                if (!ca.isPresent()) {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The provided certIssuerId (" + importData.getCertIssuerId() + ") does not exist. Either pass in a valid issuer ID or you may re-create the issuer referencing the correct local CA that issued this certificate");
                }
                certIssuer = ca.get();

                cert.setIssuerId(importData.getCertIssuerId());
            }

            // The supplied CSR is stored as its own request record, with no generator id, and
            // linked through csrId, so certIssuedFromProvidedCsr later reports the certificate as
            // issued from a provided CSR.
            if (importData.getCsrData() != null && !importData.getCsrData().isEmpty()) {
                CertificateRequest certreq = new CertificateRequest(importData.getCertIssuerId(), importData.getCsrData(), new Date(), importData.getOwnerUserId(), importData.getTeamId(), null);
                CertificateRequest certReqRecord = this.certRequestRepository.insert(certreq);
                cert.setCsrId(certReqRecord.getId());
            }

            cert.addHistoryEvent("manually imported", "Imported by user '" + UserUtils.GetLoggedInUsername() + "'");

            // Duplicates are detected by normalised issuer DN plus serial number, the pair that
            // identifies a certificate.
            String issuerDn = CertUtils.RemoveSpacesFromDN(cert.getIssuerDn());
            List<CertManCertificate> existing = this.certRepository.findCertManCertificateByIssuerDnAndSerialNumber(issuerDn, cert.getSerialNumber());
            if (existing.size() > 0) {
                CertManCertificate entry = existing.get(0);
                // A re-import carrying the revoked flag is the way revocation done elsewhere is
                // brought in: a stored certificate not yet revoked is marked revoked and saved
                // before the conflict is raised.
                if (cert.getRevoked() && (entry.getRevoked() == null || (!entry.getRevoked()))) {
                    entry.setRevoked(true);
                    entry.addHistoryEvent("revoked", "Was revoked outside of certdog. Revocation time: " + (importData.getRevocationTime() != null ? importData.getRevocationTime(): "No time provided") + ", Revocation reason: " + (importData.getRevocationReason() != null ? importData.getRevocationReason(): "None"));
                    entry.addHistoryEvent("details updated", "Was set to revoked as the certitificate was re-imported with the revoked flag set");
                    this.certRepository.save(entry);
                    KLogger.Write("Imported certificate: Subject: [" + cert.getSubjectDn() + "], Issuer: [" + cert.getIssuerDn() + "], Serial: " + cert.getSerialNumber() + " was set to Revoked. This was due to the certificate being re-imported with a status of revoked.", KLogger.LOG_LEVEL_INFO);
                }

                // Thrown even after updating revocation, so the caller always sees 409 for a
                // duplicate; the catch below keeps that status.
                throw new ResponseStatusException(HttpStatus.CONFLICT, "The certificate is already present in the system. Details: id: " + entry.getId() + ", owner: " + entry.getOwnerUsername() + ", team id: " + entry.getTeamId());
            }

            // The certificate gets an id only on this save, which is why the IMPORTED event and
            // the revocation step that follows use savedCert.
            CertManCertificate savedCert = this.certRepository.save(cert);
            KLogger.Write("Imported certificate: Subject: [" + cert.getSubjectDn() + "], Issuer: [" + cert.getIssuerDn() + "], Serial: " + cert.getSerialNumber(), KLogger.LOG_LEVEL_INFO);

            // Run workflow notifications
            this.workflowService.onCertificateEvent(CertificateEvent.IMPORTED, savedCert);

            // If the certificate has a status of revoked, then store that setting and if possible issue a CRL
            if (importData.getRevoked() != null && importData.getRevoked()) {
                // The revoked history entry is added to the saved record and persisted in a second
                // save.
                savedCert.setRevoked(importData.getRevoked());
                savedCert.addHistoryEvent("revoked", "Was revoked outside of certdog on Revocation time: " + (importData.getRevocationTime() != null ? importData.getRevocationTime(): "No time provided") + ", Revocation reason: " + (importData.getRevocationReason() != null ? importData.getRevocationReason(): "None"));
                savedCert = this.certRepository.save(savedCert);
                KLogger.Write("Imported certificate: Subject: [" + cert.getSubjectDn() + "], Issuer: [" + cert.getIssuerDn() + "], Serial: " + cert.getSerialNumber() + " was set to Revoked", KLogger.LOG_LEVEL_INFO);

                // If this is a local CA, then update the CRL. Other CA types are manually managed
                if (certIssuer != null) {
                    // Only issuer type 0, handled as a LocalCa, is revoked locally so its
                    // revocation list reflects the import; other issuer types are left as they
                    // are. A missing revocation time defaults to now because the local revocation
                    // needs one.
                    if (certIssuer.getCaType() == 0) {
                        if (importData.getRevocationTime() == null) {
                            KLogger.WriteTextLog("Certificate imported with Subject: [" + cert.getSubjectDn() + "], SN: " + cert.getSerialNumber() + " is revoked but no revocation time was provided. Setting revocation time to now", KLogger.LOG_LEVEL_ERROR);
                            importData.setRevocationTime(new Date());
                        }
                        this.localCertificateService.revokeCert(((LocalCa) certIssuer).getLocalCaConfigId(), cert.getSerialNumber(), importData.getRevocationReason(), null, importData.getRevocationTime(), savedCert.getId());
                    }
                }
            }

            return savedCert;
        }
        catch (ResponseStatusException repEx) {
            // The original status is kept and only the message is prefixed; getMessage of a
            // ResponseStatusException already includes its status text, so that text appears
            // inside the new reason.
            throw new ResponseStatusException(repEx.getStatusCode(), "Failed to import certificate. " + repEx.getMessage());
        }
        catch (Exception ex) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to import certificate. " + ex.getMessage());
        }
    }

    /**
     * The id, when non-empty, takes precedence and the name is ignored; the name is used only
     * without an id. Missing input or no match throws a plain Exception, which callers turn into
     * their own errors. The messages mention revocation because revokeCert is the only caller.
     */
    private CertAuthority getCaFromIdOrName(String id, String name) throws Exception {
        Optional<CertAuthority> ca = Optional.empty();

        boolean caIdPassed = false;
        if (!DataUtils.StrIsEmpty(id)) {
            caIdPassed = true;
            ca = this.caRepository.findById(id);
        }
        else {
            if (DataUtils.StrIsEmpty(name))
                throw new Exception("Unable to revoke as no issuer details were received. Either the Issuer name or Issuer ID must be provided. Issuer may have been removed");
            ca = this.caRepository.findByCaName(name);
        }

        if (!ca.isPresent()) {
            KLogger.Write("Attempted to revoke a certificate from CA with " + (caIdPassed? "ID: " + id: "Name: " + name) + " but no CA with those details could be found", KLogger.LOG_LEVEL_ERROR);
            throw new Exception("Unable to revoke as no certificate issuer with " + (caIdPassed? "ID: " + id: "Name: " + name) + " was found. It may have been removed");
        }

        return ca.get();
    }

    /**
     * Entry point for revocation. The certificate is found by certId, or else by serial number
     * within a CA given by id or name. The caller (or workflow user) must be authorised for that
     * CA, the certificate must not already be revoked, and the caller must be an admin, the owner,
     * or allowed by the revoke-others setting. Request workflows may then reject the revocation or
     * hold it for approval; only after that is the CA contacted.
     */
    public RevokeCertificateResponseApi revokeCert(RevokeCertificateApi revokeData, boolean runRequestWorkflows, String usernameFromWorkflow) throws Exception {
        CertAuthority ca = null;

        CertManCertificate cert;
        // If a certId was supplied, use this and populate the serial/ca details from the values in the database
        if (!DataUtils.StrIsEmpty(revokeData.getCertId())) {
            cert = getCertFromId(revokeData.getCertId());
            revokeData.setSerialNumber(cert.getSerialNumber());
            // With a certId, serial and CA come from the stored record, overriding whatever serial
            // or CA the caller sent.
            ca = getCaFromIdOrName(cert.getIssuerId(), null);
        }
        else {
            // Example: " 0A1B " becomes "0a1b"; stored serial numbers must be lower-case for this
            // lookup to find them.
            String cleanSerialNum = revokeData.getSerialNumber().trim().toLowerCase();
            ca = getCaFromIdOrName(revokeData.getCaId(), revokeData.getCaName());
            Optional<CertManCertificate> certOpt = this.certRepository.findCertManCertificateByCaIdAndSerialNumber(ca.getId(), cleanSerialNum);
            if (!certOpt.isPresent())
                throw new Exception("Could not locate certificate with Serial Number " + cleanSerialNum);
            revokeData.setSerialNumber(cleanSerialNum);
            cert = certOpt.get();
        }

        // Ensure that the user is allowed to use this CA (an exception is thrown if not, otherwise their details are returned)
        CertManUser user = userHasPermissionsForCa(ca.getId(), usernameFromWorkflow);

        // Can't revoke a certificate that is already revoked
        if (cert.getRevoked()) {
            // Checked after the CA permission check, so a caller without rights on the CA gets the
            // permission error even for an already-revoked certificate.
            throw new Exception("Unable to revoke as the certificate has already been revoked");
        }

        // Can revoke if they are either owner, admin, or if the system settings allow revoking other users' certificates
        if (user.isAdmin() || user.getId().compareToIgnoreCase(cert.getOwnerUserId()) == 0) {
            // Do nothing
        }
        else if (CmSettings.GetCurrentVersion().getUsersCanRevokeOthers()) {
            // If users can see their teams' certificates, they may only revoke those of users sharing a team
            if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_TEAMS_CERTS) {

                // If the certificate owner no longer exists, error
                Optional<CertManUser> certOwnerOpt = this.userService.findById(cert.getOwnerUserId());
                // Only reached when revoking others is enabled and visibility is team-based; the
                // caller must then share a team with the current owner. In the other visibility
                // modes, enabling revoke-others lets any user authorised for the CA revoke the
                // certificate.
                if (!certOwnerOpt.isPresent()) {
                    throw new Exception("Unable to revoke certificate. The certificate owner has been deleted. An Administrator must either revoke or re-assign this certificate to a valid user to revoke.");
                }

                CertManUser certOwner = certOwnerOpt.get();
                if (!UserUtils.ShareAnyTeam(user, certOwner)) {
                    throw new Exception("Unable to revoke certificate. You must be the certificate owner, an administrator, or have permissions based on the system's revocation settings.");
                }
            }
        }
        else {
            // Reached when the caller is neither admin nor owner and revoking others is disabled.
            throw new Exception("Unable to revoke certificate. You must be the certificate owner, an administrator, or have permission based on the system's revocation settings.");
        }

        // Set the CA name on the revocation data for use by the workflows
        revokeData.setCaName(ca.getCaName());

        // Run any workflows that need to interrupt the workflow
        try {
            // Request workflows may run scripts or require approval. A script rejection becomes
            // 422; a pending approval returns a pending response carrying the approval request id
            // and leaves the certificate unrevoked. Passing false skips them entirely.
            if (runRequestWorkflows) {
                this.workflowService.onRequestRevoke(revokeData, cert);
            }
        }
        catch (RejectedByScriptException rejectedEx) {
            String message = String.format("Certificate revocation cancelled as a script associated with a workflow '%s' exited with a non-zero exit code %d.", rejectedEx.getWorkflowName(), rejectedEx.getExitCode());
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
        }
        catch(AwaitingApprovalException approvalEx) {
            String message = "Certificate revocation was halted as a workflow requires approval. Check your approvals for the status of this request.";
            KLogger.Write(message + ". Workflow: '" + approvalEx.getMessage() + "'", KLogger.LOG_LEVEL_ERROR);
            return new RevokeCertificateResponseApi(cert.getId(), RevokeCertificateResponseApi.STATUS_PENDING_APPROVAL, approvalEx.getRequestId());
        }

        return revokeCertAtCa(revokeData, ca, cert, user);
    }

    /**
     * Sends the revocation to the issuer, then records it locally. The CA type picks the service:
     * 0 as LocalCa, 1 as MicrosoftCA, 3 as EjbCa; any other type contacts nothing but the
     * certificate is still marked revoked. An exception from the CA call propagates before any
     * local change, leaving the record unrevoked.
     */
    public RevokeCertificateResponseApi revokeCertAtCa(RevokeCertificateApi revokeData, CertAuthority ca, CertManCertificate cert, CertManUser user) throws Exception {
        KLogger.Write("Sending revocation request to Issuer '" + ca.getCaName() + "'", KLogger.LOG_LEVEL_DEBUG);

        switch (ca.getCaType()) {
            case 0:
                // The cast relies on the type code matching the stored subclass; a mismatch fails
                // with ClassCastException before anything is saved.
                LocalCa localCa = (LocalCa) ca;
                this.localCertificateService.revokeCert(localCa.getLocalCaConfigId(), revokeData.getSerialNumber(), revokeData.getReason(), user.getId(), cert.getId());
                break;
            case 1:
                MicrosoftCA msCa = (MicrosoftCA) ca;
                this.microsoftCertificateService.revokeCert(msCa, revokeData.getSerialNumber(), revokeData.getReason());
                break;
            case 3:
                EjbCa ejbCa = (EjbCa) ca;
                this.ejbcaCertificateService.revokeCert(ejbCa, revokeData.getSerialNumber(), revokeData.getReason());
                break;
            default:
                break;
        }

        cert.addHistoryEvent("revoked", "Certificate was revoked by user '" + user.getUsername() + "' with reason code: " + revokeData.getReason());
        cert.setRevoked(true);
        // The revocation time recorded is this server's current time, not a time reported by the
        // CA.
        cert.setRevocationTime(new Date());
        cert.setRevocationReason(revokeData.getReason());

        // The REVOKED event below is given the in-memory certificate, which holds the same changes
        // that were just saved.
        CertManCertificate revokedCert = this.certRepository.save(cert);

        KLogger.Write("Certificate with ID: " + cert.getId() + ", Subject: [" + cert.getSubjectDn() + "], Issuer: [" + cert.getIssuerDn() + "] and Serial Number: " + cert.getSerialNumber() + " was revoked", KLogger.LOG_LEVEL_INFO);

        // Run workflow notifications
        this.workflowService.onCertificateEvent(CertificateEvent.REVOKED, cert);

        return new RevokeCertificateResponseApi(revokedCert.getId(), RevokeCertificateResponseApi.STATUS_REVOKED, "");
    }

    /**
     * Turns expiry monitoring on or off. The certificate must be visible to the caller through
     * findById (404 otherwise), and the caller must be an admin or the owner by user id (422). The
     * change is written to history and log.
     */
    public CertManCertificate setExpiryTracking(String certId, boolean monitor) {

        Optional<CertManCertificate> cert = this.findById(certId);
        if (!cert.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + certId + " unable to update expiry monitoring");
        }

        CertManUser user = this.userService.loadCertManUserByUsername(UserUtils.GetLoggedInUsername());
        if (user == null) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to update expiry monitoring. You must be the owner or an administrator");
        }

        if (!user.isAdmin()) {
            if (user.getId().compareToIgnoreCase(cert.get().getOwnerUserId()) != 0) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to update expiry monitoring. You must be the owner or an administrator");
            }
        }

        cert.get().setTrackExpiry(monitor);
        // The history names the user returned by getLoggedInUser, a separate lookup from the one
        // above.
        cert.get().addHistoryEvent("details updated", "Monitoring of expiry was " + (monitor ? "enabled" : "disabled") + " by user '" + this.userService.getLoggedInUser().getUsername() + "'");
        CertManCertificate updatedCert = this.save(cert.get());

        KLogger.Write("Expiry monitoring was " + (monitor ? "enabled" : "disabled") + " for certificate with ID: " + updatedCert.getId() + " Subject: " + updatedCert.getSubjectDn(), KLogger.LOG_LEVEL_INFO);
        return updatedCert;
    }

    /**
     * Precedence is issuerId, then issuerName, then caName. Example: a request with issuerName "A"
     * and caName "B" resolves issuer "A"; with neither name nor id the result is empty.
     */
    private Optional<CertAuthority> getIssuerFromNamesOrId(String caName, String issuerName, String issuerId) {
        if (!DataUtils.StrIsEmpty(issuerId)) {
            return this.caRepository.findById(issuerId);
        }
        if (!DataUtils.StrIsEmpty(issuerName)) {
            return this.caRepository.findByCaName(issuerName);
        }
        if (!DataUtils.StrIsEmpty(caName)) {
            return this.caRepository.findByCaName(caName);
        }
        return Optional.empty();
    }

    /**
     * Generator id wins over name; neither set gives empty, which callers report as a missing
     * generator.
     */
    private Optional<CsrGeneratorSettings> getCsrGeneratorFromNameOrId(String csrGenName, String csrGenId) {
        if (!DataUtils.StrIsEmpty(csrGenId)) {
            return this.csrGeneratorRepository.findById(csrGenId);
        }
        if (!DataUtils.StrIsEmpty(csrGenName)) {
            return this.csrGeneratorRepository.findByName(csrGenName);
        }
        return Optional.empty();
    }

    /**
     * A null or empty permitted list means the issuer accepts any CSR generator; otherwise the
     * generator's id must be listed.
     */
    private void checkCsrGeneratorIsPermitted(CsrGeneratorSettings csrGen, CertAuthority ca) throws Exception {
        if (ca.getPermittedCsrGeneratorIds() == null || ca.getPermittedCsrGeneratorIds().length == 0) {
            return; // No list permits all generators
        }

        if (!Arrays.asList(ca.getPermittedCsrGeneratorIds()).contains(csrGen.getId())) {
            KLogger.Write("Attempted to request a certificate from a DN using CSR Generator " + csrGen.getName() + ", but issuer '" + ca.getCaName() + "' is not configured to permit this generator.", KLogger.LOG_LEVEL_ERROR);
            throw new Exception("Issuer '" + ca.getCaName() + "' is not configured to allow CSR generation using CSR generator '" + csrGen.getName() + "'");
        }
    }

    /**
     * Convenience form for a request that is not a renewal.
     */
    public CertificateResponseApi requestCert(CertificateRequestApi requestData, RunWorkflows runWorkflows, String requestingUsernameFromWorkflow) {
        return requestCert(requestData, runWorkflows, requestingUsernameFromWorkflow, null);
    }
    /**
     * Issues a certificate for which the system generates the key and CSR. In order: a non-empty
     * ASCII P12 password is required, then the issuer is resolved and must allow DN requests, the
     * user must be authorised for it, and its CA certificates must parse. The CSR generator must
     * exist and be permitted. The generated CSR goes through requestCertFromCsr; if a certificate
     * comes back it is bundled with the CA chain into a PKCS12 that is returned and possibly
     * retained. Pending approvals return a pending response; other failures become 422.
     */
    public CertificateResponseApi requestCert(CertificateRequestApi requestData, RunWorkflows runWorkflows, String requestingUsernameFromWorkflow, String forRenewalOfCertId) {
        try {
            // Checked before any lookups because the PKCS12 built at the end cannot be created
            // without a password.
            if (requestData.getP12Password() == null || requestData.getP12Password().length() == 0) {
                KLogger.Write("Attempted to request a certificate but no password was provided to protect the P12 data", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("No password was provided to protect the P12 data");
            }

            // Thrown as a ResponseStatusException so the catch below passes it through with its
            // own message instead of wrapping it.
            if (!DataUtils.StringIsASCII(requestData.getP12Password()))
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Please ensure that the P12 Password is ASCII encoded. See https://docs.vendor.example/ascii-characters.html");

            Optional<CertAuthority> ca = getIssuerFromNamesOrId(requestData.getCaName(), requestData.getIssuerName(), requestData.getIssuerId());
            if (!ca.isPresent()) {
                String issuerName = Objects.toString(requestData.getCaName(), "") + Objects.toString(requestData.getIssuerName(), "") + Objects.toString(requestData.getIssuerId(), "");
                KLogger.Write("Attempted to request a certificate from issuer '" + issuerName + "' but no issuer could be found", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("Issuer '" + issuerName + "' was not found");
            }

            CertAuthority certAuth = ca.get();
            // Pinning the resolved id means requestCertFromCsr, which gives the id top precedence,
            // resolves the same issuer even if names were also supplied.
            requestData.setIssuerId(certAuth.getId());

            // Make sure issuer is configured to allow DN requests
            if (certAuth.getAllowDnRequests() != null) {
                // A null setting is treated as permitted; only an explicit false blocks DN-based
                // requests.
                if (!certAuth.getAllowDnRequests()) {
                    KLogger.Write("Attempted to request a certificate from a DN, but issuer '" + requestData.getCaName() + "' is not configured to permit this. Issuer must be configured to allow issuance from a DN.", KLogger.LOG_LEVEL_ERROR);
                    throw new Exception("Issuer '" + requestData.getCaName() + "' is not configured to allow issuance from a DN");
                }
            }

            // Ensure user has permissions to this CA
            userHasPermissionsForCa(certAuth.getId(), requestingUsernameFromWorkflow);

            // Get the CA certificates as X509Certificates for use lower down
            List<X509Certificate> caCerts = CertUtils.GetCertsFromPemList(certAuth.getCaCerts());

            // A null list means the issuer has no certificates configured; those certificates are
            // needed later to build the PKCS12 chain.
            if (caCerts == null) {
                KLogger.Write("Unable to process certificate request as the CA specified: '" + certAuth.getCaName() + "' does not have any certificates configured", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("Unable to process certificate request as the CA specified: " + certAuth.getCaName() + " does not have any certificates configured");
            }

            // If the CSR Generator name does not exist, error
            String csrGeneratorLogName = requestData.getCsrGeneratorName() != null ? "name " + requestData.getCsrGeneratorName() : "id " + requestData.getCsrGeneratorId();
            Optional<CsrGeneratorSettings> csrGenSettingsOpt = getCsrGeneratorFromNameOrId(requestData.getCsrGeneratorName(), requestData.getCsrGeneratorId());
            if (!csrGenSettingsOpt.isPresent()) {
                KLogger.Write("There is no CSR generator with the '" + csrGeneratorLogName + "'. Provide the correct name or create the CSR generator", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("There is no CSR Generator with " + csrGeneratorLogName);
            }

            CsrGeneratorSettings csrGenSettings = csrGenSettingsOpt.get();
            checkCsrGeneratorIsPermitted(csrGenSettings, certAuth);
            CsrGenerator csrGenerator = new CsrGenerator(csrGenSettings);
            // The same generator instance later builds the PKCS12 from the issued certificate, so
            // it has to be kept until then; a new instance could not pair the certificate with the
            // key made here.
            String csr = csrGenerator.generateCsr(requestData.getDn(), requestData.getSubjectAltNames());

            // Populate the request with the generated CSR and request the certificate
            requestData.setCsr(csr);
            // Marks the CSR as system-generated and records the generator id on the request
            // record, which renewal and certIssuedFromProvidedCsr later read.
            CertificateResponseApi response = requestCertFromCsr(requestData, true, csrGenSettings.getId(), runWorkflows, requestingUsernameFromWorkflow, forRenewalOfCertId);

            // A pending-approval response carries no certificate and is returned unchanged, with
            // no PKCS12.
            if (response.getPemCert() != null) {
                // Create a PKCS12 with the supplied certificate
                X509Certificate issuedCert = CertUtils.GetCertFromPem(response.getPemCert());
                String p12B64Data = csrGenerator.getPkcs12(issuedCert, caCerts, requestData.getP12Password());
                // Storage failures are logged inside storeP12Data and not raised, so issuance
                // still succeeds even when key data could not be retained.
                storeP12Data(p12B64Data, response.getId(), requestData.getP12Password());

                response = new CertificateResponseApi(response.getId(), response.getPemCert(), p12B64Data);

                KLogger.Write("Certificate request for Subject: " + requestData.getDn() + " from CA '" + requestData.getCaName() + "' was returned as a PKCS12 OK", KLogger.LOG_LEVEL_INFO);
            }

            return response;
        }
        catch (ResponseStatusException respEx) {
            // Passed through unchanged to keep the original status code.
            KLogger.Write("A request was sent to the CA but there was a problem obtaining the response. " + respEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw respEx;
        }
        catch(AwaitingApprovalException approveEx) {
            // Turns an approval hold into a pending response instead of an error, carrying the
            // approval request id.
            String message = "Certificate issuance was halted as a workflow requires approval. Check your approvals for the status of this request.";
            KLogger.Write(message + ". Workflow: '" + approveEx.getMessage() + "'", KLogger.LOG_LEVEL_ERROR);
            return new CertificateResponseApi(CertificateResponseApi.STATUS_PENDING_APPROVAL, approveEx.getRequestId());
        }
        catch (IssueApprovalCreationException | CertManException e) {
            // Workflow setup failures are reported with a distinct prefix so they are not confused
            // with CA errors.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error whilst processing the workflow. " + e.getMessage());
        }
        catch (Exception e) {
            KLogger.Write("A request was sent to the CA but there was a problem obtaining the response. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A request was sent to the CA but there was a problem obtaining the response. " + e.getMessage());
        }
    }

    /**
     * When the limit flag is on, the total number of stored certificates of every kind is compared
     * with the limit. The comparison is strict, so with a limit of N the check fails only once
     * more than N records exist.
     */
    private void checkForCertLimit() {
        if (CertManSettings.CERT_LIMIT) {
            long numCerts = this.certRepository.count();
            if (numCerts > CertManSettings.NUM_CERT_LIMIT) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "This is the demo version and is limited to " + CertManSettings.NUM_CERT_LIMIT + " certificates. This limit has now been reached. Contact support@vendor.example for more details");
            }
        }
    }

    /**
     * Keeps the PKCS12 and its password for later download while a retention period is configured;
     * 0 disables retention. The password is stored encrypted under the master key so getJksData
     * and getPemData can reopen the PKCS12. Any failure is logged and dropped.
     */
    private void storeP12Data(String p12B64Data, String certId, String password) {
        int retentionPeriodMins = CmSettings.GetCurrentVersion().getPrivateKeyRetentionPeriodMinutes();
        if (retentionPeriodMins != 0) {
            try {
                CertKeyStoreEntry e = new CertKeyStoreEntry();
                e.setCertId(certId);
                e.setP12Data(p12B64Data);

                Date now = new Date();
                // The cast to long happens before multiplying, so a long period does not overflow
                // int. Example: 30 days is 43,200 minutes, giving 2,592,000,000 ms, which is above
                // the int maximum of 2,147,483,647.
                long retentionPeriodMs = (long) retentionPeriodMins * 60 * 1000;
                Date expiry = new Date(now.getTime() + retentionPeriodMs);
                e.setExpiry(expiry);

                String clearMasterKey = CmSettings.GetClearEncryptionKey();
                e.setEncryptedPassword(Crypto.EncryptDataWithAesKey(clearMasterKey, password));

                this.keyStoreRepository.insert(e);
            } catch (Exception e) {
                KLogger.Write("The key retention period was set but there was a problem whilst attempting to save the information. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            }
        }
    }

    /**
     * Chooses the team a new certificate belongs to. The user must be in at least one team. An
     * explicit team name wins, then a team id, then the user's only team. A user in several teams
     * must therefore name one. Membership of a named team is not checked here;
     * userHasPermissionsForTeam does that afterwards.
     */
    private CertManTeam getTeamFromNameOrId(CertManUser user, String teamName, String teamId) {
        // Check that the user selected for ownership is a member of at least one team
        String[] teamIds = user.getTeamsIds();
        if (teamIds.length == 0) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User '" + user.getUsername() + "' is not a member of any teams. Cannot issue certificate");
        }

        // Determine the team that the certificate should be associated with
        if (teamName != null && teamName.length() != 0) {
            Optional<CertManTeam> team = this.teamsService.getTeamByName(teamName);
            if (!team.isPresent())
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no team called '" + teamName + "'");
            return team.get();
        }
        else if (teamId != null) {
            // An empty but non-null team id still goes to the lookup, which then fails as an
            // unknown team.
            try {
                return this.teamsService.getTeamById(teamId);
            } catch (ResponseStatusException respEx) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no team with ID '" + teamId + "'");
            }
        }
        else if (teamIds.length == 1) {
            try {
                // Example: a user in exactly team T with no name or id supplied gets T; if T has
                // since been deleted the error says so explicitly.
                return this.teamsService.getTeamById(teamIds[0]);
            }
            catch(ResponseStatusException respEx) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User '" + user.getUsername() + "' is a member of one team with ID: " + teamIds[0] + ", but that team is no longer present");
            }
        }

        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User '" + user.getUsername() + "' is a member of multiple teams so teamName must be provided in order to associate the certificate with the correct team");
    }

    /**
     * Works out what renewal should reuse when the caller did not supply a CSR or generator name.
     * It reads the old certificate's request record. If that record used a generator, the
     * generator name is filled in, and the password too if it was omitted and key data is still
     * retained. Otherwise the old CSR is reused, so the renewed certificate keeps the same key. If
     * no request record is found, the request is returned unchanged.
     */
    private CertificateRequestApi getCsrDetailsForRenewal(CertificateRequestApi request, CertManCertificate cert) throws Exception {
        // A CSR was passed in, use that
        if (request.getCsr() != null && !request.getCsr().isEmpty()) {
            return request;
        }

        // No CSR passed, but a CSR generator name, use this
        if (request.getCsrGeneratorName() != null && !request.getCsrGeneratorName().isEmpty()) {
            return request;
        }

        // No CSR passed in and no CsrGeneratorName was passed in
        Optional<CertificateRequest> reqOpt = this.certRequestRepository.findById(cert.getCsrId());
        if (reqOpt.isPresent()) {
            CertificateRequest req = reqOpt.get();

            // A CSR generator ID was found use that one. We need to populate the name and decrypt the password and store this
            if (req.getCsrGeneratorId() != null && !req.getCsrGeneratorId().isEmpty()) {
                Optional<CsrGeneratorSettings> csrGen = this.csrGeneratorRepository.findById(req.getCsrGeneratorId());
                if (!csrGen.isPresent()) {
                    throw new Exception("The previous CSR generator no longer exists");
                }
                // The name, not the id, is set because the downstream request looks the generator
                // up by whichever is given and the request carries a name field.
                request.setCsrGeneratorName(csrGen.get().getName());

                // No p12 password has been supplied, try and get it from the stored key data
                if (request.getP12Password() == null || request.getP12Password().isEmpty()) {
                    // A stored password only exists while the retention period has not expired;
                    // after that the caller must supply one.
                    Optional<CertKeyStoreEntry> kse = this.keyStoreRepository.findCertKeyStoreEntryByCertId(cert.getId());
                    if (!kse.isPresent()) {
                        throw new Exception("A password is required to protect the returned data");
                    }

                    String encPassword = kse.get().getEncryptedPassword();
                    String clearMasterKey = CmSettings.GetClearEncryptionKey();
                    // Decrypted with the same master key storeP12Data used to encrypt it.
                    request.setP12Password(Crypto.DecryptDataWithAesKey(clearMasterKey, encPassword));
                }
            }
            else {
                // No CSR generator ID was found, just use the CSR
                if (req.getCsr() == null || req.getCsr().isEmpty()) {
                    throw new Exception("No CSR was provided and the last CSR used for this certificate could not be obtained");
                }

                // Reusing the previous CSR means the renewal is issued for the same public key and
                // subject as before.
                request.setCsr(req.getCsr());
            }
        }
        return request;
    }

    /**
     * Fills every empty field of a renewal request from the old certificate: DN, issuer name, team
     * name, SANs, extra emails and extra info, then the CSR or generator details. Values the
     * caller did supply are kept. Any failure, such as a deleted issuer or team, becomes a 422
     * carrying the specific message.
     */
    private CertificateRequestApi populateMissingDataFromCert(CertificateRequestApi request, CertManCertificate cert) throws ResponseStatusException {
        try {
            if (request.getDn() == null || request.getDn().isEmpty()) {
                request.setDn(cert.getSubjectDn());
            }

            if (request.getCaName() == null || request.getCaName().isEmpty()) {
                // The old issuer is looked up by the id stored on the certificate; if it was
                // removed the caller must name an issuer themselves.
                Optional<CertAuthority> certIssuer = this.caRepository.findById(cert.getIssuerId());
                if (!certIssuer.isPresent()) {
                    throw new Exception("The previous issuer no longer exists. You must provide a value for caName");
                }
                request.setCaName(certIssuer.get().getCaName());
            }

            if (request.getTeamName() == null || request.getTeamName().isEmpty()) {
                try {
                    // getTeamById signals a missing team with a ResponseStatusException, which is
                    // converted here into a clearer renewal message.
                    CertManTeam team = this.teamsService.getTeamById(cert.getTeamId());
                    request.setTeamName(team.getName());
                }
                catch(ResponseStatusException ex) {
                    throw new Exception("Extracted the team from the previous certificate but that team no longer exists");
                }
            }

            // SANs are kept as a collection on the certificate but as an array on the request,
            // hence the conversion.
            if ((request.getSubjectAltNames() == null || request.getSubjectAltNames().length == 0) && cert.getSubjectAlternativeNames() != null) {
                request.setSubjectAltNames(cert.getSubjectAlternativeNames().toArray(new String[0]));
            }

            if (request.getExtraEmails() == null || request.getExtraEmails().length == 0) {
                request.setExtraEmails(cert.getExtraEmails());
            }

            if (request.getExtraInfo() == null || request.getExtraInfo().isEmpty()) {
                request.setExtraInfo(cert.getExtraDetails());
            }

            request = getCsrDetailsForRenewal(request, cert);

        } catch (Exception e) {
            KLogger.Write("Failed to extract all of the required data from the previous certificate in order to process the renewal. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }

        return request;
    }

    /**
     * Returns true only when the certificate has a stored request record with no CSR generator id,
     * i.e. the CSR was supplied by the user or an import. A missing csrId, a missing record or a
     * generator-made CSR all give false.
     */
    public boolean certIssuedFromProvidedCsr(CertManCertificate cert) {
        // An imported certificate may have no CSR id
        Optional<CertificateRequest> request = cert.getCsrId() == null ? Optional.empty() : this.certRequestRepository.findById(cert.getCsrId());
        if (!request.isPresent()) {
            return false;
        }

        if (request.get().getCsrGeneratorId() != null && !request.get().getCsrGeneratorId().isEmpty()) {
            return false;
        }

        // If we got here, then the CSR generator ID was null/empty
        return true;
    }

    /**
     * Renews an existing certificate. The demo limit is checked, the old record must exist, and
     * the acting user (workflow user or logged-in) must be an admin, the owner, or in the
     * certificate's team. It must not already be renewed. Missing request data is filled from the
     * old certificate and the request goes through the generated-key or CSR path. Only an
     * immediately issued result links the two certificates; a pending approval leaves the old
     * certificate untouched.
     */
    public CertificateResponseApi renewCert(String certToRenewId, CertificateRequestApi requestData, RunWorkflows runWorkflows, String requestingUsernameFromWorkflow) {

        // Check to see if the demo limit has been reached
        checkForCertLimit();

        Optional<CertManCertificate> certOpt = this.certRepository.findById(certToRenewId);
        if (!certOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to renew certificate as could not find a certificate with ID " + certToRenewId);
        }

        CertManCertificate oldCert = certOpt.get();

        CertManUser user = null;
        String username;
        boolean userIsAdmin;
        // A workflow username is resolved to a stored user straight away because admin status must
        // come from that user record, not from the logged-in session.
        if (DataUtils.StrIsEmpty(requestingUsernameFromWorkflow)) {
            username = UserUtils.GetLoggedInUsername();
            userIsAdmin = UserUtils.LoggedInUserIsAdmin();
        }
        else {
            username = requestingUsernameFromWorkflow;
            user = this.userService.findByUsername(username).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain logged in user from username: " + username));
            userIsAdmin = user.isAdmin();
        }

        if (!userIsAdmin) {
            if (user == null) {
                user = this.userService.findByUsername(username).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain logged in user from username: " + username));
            }
            // If they are not the owner and are not part of the team that owns the certificate
            if (!oldCert.getOwnerUserId().equals(user.getId())) {
                List<CertManTeam> usersTeams = this.teamsService.getTeamsForUser(user);
                if (usersTeams.stream().anyMatch(team -> team.getId().equals(oldCert.getTeamId())) == false) {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "You cannot renew this certificate. You must either be the owner, an admin or be in a team the certificate belongs to");
                }
            }
        }

        // A null renewed flag counts as not renewed.
        if (DataUtils.FalseIfNull(oldCert.getRenewed())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "This certificate has already been renewed.");
        }

        requestData = populateMissingDataFromCert(requestData, oldCert);

        CertificateResponseApi response = null;
        // No CSR after filling means a generator is to be used, so the generated-key path is
        // taken, which also needs a P12 password; otherwise the supplied or reused CSR is sent as
        // is.
        if (requestData.getCsr() == null) {
            response = requestCert(requestData, runWorkflows, requestingUsernameFromWorkflow, certToRenewId);
        } else {
            response = requestCertFromCsr(requestData, runWorkflows, requestingUsernameFromWorkflow, certToRenewId);
        }

        // If the certificate was successfully issued, update the relationship between the old and new certificates
        if (response.getStatus().equalsIgnoreCase(CertificateResponseApi.STATUS_ISSUED)) {
            // The new record is reloaded by the id in the response so its history and links can be
            // updated.
            CertManCertificate newCert = this.certRepository.findById(response.getId()).get();

            // Update old cert
            oldCert.addHistoryEvent("renewed", "User " + username + " renewed with certificate with ID: " + newCert.getId());
            oldCert.setRenewedByCertId(newCert.getId());
            oldCert.setRenewed(true);
            // Expiry tracking is turned off on the replaced certificate so it no longer raises
            // expiry notices.
            oldCert.setTrackExpiry(false);
            this.certRepository.save(oldCert);

            // Update new cert
            newCert.addHistoryEvent("created", "User " + username + " renewed old certificate with ID: " + oldCert.getId());
            newCert.setRenewsCertId(oldCert.getId());

            // The new certificate is initially owned by the renewing user; when that user is an
            // admin, ownership is handed back to the old certificate's owner, while a non-admin
            // renewer remains the owner.
            if (userIsAdmin) {
                newCert.setOwnerUserId(oldCert.getOwnerUserId());
                newCert.setOwnerUsername(oldCert.getOwnerUsername());
            }

            this.certRepository.save(newCert);
        }

        return response;
    }

    /**
     * Path for a user-supplied CSR: marked as not system-generated, with an empty generator id.
     */
    public CertificateResponseApi requestCertFromCsr(CertificateRequestApi request, RunWorkflows runWorkflows, String requestingUsernameFromWorkflow, String forRenewalOfCertId) {
        return requestCertFromCsr(request, false, "", runWorkflows, requestingUsernameFromWorkflow, forRenewalOfCertId);
    }

    /**
     * Admins may use any team; other users must have the team id in their own team list.
     */
    private void userHasPermissionsForTeam(CertManUser user, CertManTeam team) {
        if (user.isAdmin()) {
            return;
        }

        boolean existsInTeam = Arrays.asList(user.getTeamsIds()).contains(team.getId());
        if (!existsInTeam) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The current logged in user is not a member of the team '" + team.getName() + "'. The certificate cannot be associated with this team");
        }
    }

    /**
     * Sends the CSR to the issuer chosen by CA type and returns the issued certificate data: type
     * 0 as LocalCa, the only one that honours reverseCsrDn, 1 as MicrosoftCA and 3 as EjbCa. Type
     * 2 and unknown types are rejected with an exception.
     */
    private String issueCertificate(CertAuthority certAuth, String csrData, boolean reverseCsrDn) throws Exception {
        switch (certAuth.getCaType()) {
            case 0:
                LocalCa localCa = (LocalCa) certAuth;
                return this.localCertificateService.requestCert(localCa, csrData, reverseCsrDn);
            case 1:
                MicrosoftCA msCa = (MicrosoftCA) certAuth;
                return this.microsoftCertificateService.requestCert(msCa, csrData);
            case 2:
                throw new Exception("DIGICERT is not a supported CA type");
            case 3:
                EjbCa ejbCa = (EjbCa) certAuth;
                return this.ejbcaCertificateService.requestCert(ejbCa, csrData);
            default:
                throw new Exception("The CA type of " + certAuth.getCaType() + " was not recognised");
        }
    }

    /**
     * Overload without a renewal id.
     */
    public CertificateResponseApi requestCertFromCsr(CertificateRequestApi request, boolean systemGeneratedCsr, String csrGeneratorId, RunWorkflows runWorkflows, String requestingUsernameFromWorkflow) {
        return requestCertFromCsr(request, systemGeneratedCsr, csrGeneratorId, runWorkflows, requestingUsernameFromWorkflow, null);
    }
    /**
     * Core issuance from a CSR. Steps run in a fixed order: CSR present, certificate limit, issuer
     * resolved, user authorised for the issuer, CSR checked against the issuer's DN restrictions,
     * team resolved and membership checked, request workflows run, CA called. Only after issuance
     * are the request and certificate records inserted, so a failed or held request leaves
     * neither. Then the user is emailed and an ISSUED event fires. A workflow approval hold
     * returns a pending response; other errors become 422.
     */
    public CertificateResponseApi requestCertFromCsr(CertificateRequestApi request, boolean systemGeneratedCsr, String csrGeneratorId, RunWorkflows runWorkflows, String requestingUsernameFromWorkflow, String forRenewalOfCertId) {

        String csrData = request.getCsr();
        if (request.getCsr() == null || request.getCsr().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot process request as the CSR data was empty");
        }

        String caName = request.getCaName();
        String issuerName = request.getIssuerName();
        String issuerId = request.getIssuerId();
        String teamName = request.getTeamName();
        String teamId = request.getTeamId();
        String extraInfo = request.getExtraInfo();
        String[] extraEmails = request.getExtraEmails();
        boolean reverseCsrDn = request.getReverseCsrDn();

        try {
            // Inside the try so its 422 is logged and rethrown unchanged by the first catch.
            checkForCertLimit();

            Optional<CertAuthority> ca = getIssuerFromNamesOrId(caName, issuerName, issuerId);
            if (!ca.isPresent()) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no Certificate Issuer configured for: " + (caName == null ? "" : caName) + (issuerName == null ? "" : issuerName) + (issuerId == null ? "" : issuerId));
            }

            CertAuthority certAuth = ca.get();
            // The resolved id is written back so workflows and later steps see the issuer id even
            // when the request named the issuer.
            request.setIssuerId(certAuth.getId());

            // Ensure the user has permissions to use this CA and one of its teams
            CertManUser user = userHasPermissionsForCa(certAuth.getId(), requestingUsernameFromWorkflow);

            // The CSR is checked against the issuer's DN restriction before any team or workflow
            // processing, so a disallowed subject fails early.
            dnRestrictionsService.checkCsrAgainstDnRestrictions(certAuth.getDnRestrictionId(), csrData);
            CertManTeam team = this.getTeamFromNameOrId(user, teamName, teamId);
            userHasPermissionsForTeam(user, team);

            // Create a certificate data structure to store details of the request that we have sent to the CA
            Date requestTime = new Date();
            // Built now so workflows can see it, but inserted only after the CA has issued, so
            // failed requests leave no record.
            CertificateRequest certreq = new CertificateRequest(certAuth.getId(), csrData, requestTime, user.getId(), team.getId(), csrGeneratorId);

            // Run any workflows that need to interrupt the workflow
            if (runWorkflows != RunWorkflows.DO_NOT_RUN_REQUEST) {
                // DO_NOT_RUN_REQUEST skips request workflows entirely; DO_NOT_RUN_INTERRUPTIBLE
                // runs them without interrupting ones; otherwise interrupting workflows run unless
                // the request asks to bypass them and the user has that right.
                boolean runInterrupts = runWorkflows != RunWorkflows.DO_NOT_RUN_INTERRUPTIBLE && !shouldBypassInterruptibleWorkflows(request, user);

                // Copies the resolved issuer, owner, team, time and generator id onto the request
                // (wherever the names match) so workflows receive the final values rather than the
                // caller's raw input.
                DataUtils.CopyNonNullProperties(certreq, request);
                this.workflowService.onRequest(request, runInterrupts, forRenewalOfCertId);
            }

            KLogger.Write("Sending certificate request to Issuer '" + certAuth.getCaName() + "'", KLogger.LOG_LEVEL_DEBUG);
            String issuedCert = issueCertificate(certAuth, csrData, reverseCsrDn);

            // Store the certificate request record
            CertificateRequest certReqRecord = this.certRequestRepository.insert(certreq);

            // Create a new certificate object from the issued data which we will save in MongoDB
            String historyMessage = "Certificate created by user '" + user.getUsername() + (systemGeneratedCsr ? "'. The system generated a CSR on the user's behalf" : "'. A CSR was provided");
            // The record is built from the issued certificate data plus the issuer, request
            // record, user and team, with the history message explaining whether the CSR was
            // system-generated.
            CertManCertificate c = new CertManCertificate(certAuth, issuedCert, certReqRecord, user, team, extraInfo, extraEmails, historyMessage);
            c.setDnFromCsrWasReversed(reverseCsrDn);

            // If the certificate was issued by a Local CA, then store the Local CA ID on the certificate
            if (certAuth.getCaType() == 0) {
                // Storing the Local CA id lets delete recognise a Local CA's own certificate and
                // refuse to remove it.
                LocalCa localCa = (LocalCa) certAuth;
                String localCaId = localCa.getLocalCaConfigId();
                if (localCaId != null)
                    c.setLocalCaId(localCaId);
            }

            // Store the newly created certificate
            this.certRepository.insert(c);
            KLogger.Write("Certificate with details ID: " + c.getId() + ", Subject: [" + c.getSubjectDn() + "], Issuer: [" + c.getIssuerDn() + "], Serial Number: " + c.getSerialNumber() + " for user '" + user.getUsername() + "' was issued from issuer '" + certAuth.getCaName() + "' OK", KLogger.LOG_LEVEL_INFO);

            // Email failures are logged inside emailCertToUser and never stop the response, since
            // the certificate is already stored.
            emailCertToUser(c, user);

            // Run workflow notifications
            this.workflowService.onCertificateEvent(CertificateEvent.ISSUED, c);

            // Return the certificate in PEM format and the certificateId. If a p12 password was required, the PKCS12 is added by requestCert
            return new CertificateResponseApi(c);
        }
        catch (ResponseStatusException re) {
            // Already-formed HTTP errors are logged and rethrown as they are.
            KLogger.Write(re.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw re;
        }
        catch(AwaitingApprovalException approveEx) {
            String message = "Certificate issuance was halted as a workflow requires approval. Check your approvals for the status of this request.";
            // An approval hold is logged at info level here and returned as a pending response
            // with the approval request id.
            KLogger.Write(message + " Workflow: '" + approveEx.getMessage() + "'", KLogger.LOG_LEVEL_INFO);
            return new CertificateResponseApi(CertificateResponseApi.STATUS_PENDING_APPROVAL, approveEx.getRequestId());
        }
        catch (IssueApprovalCreationException e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error whilst processing the workflow. " + e.getMessage());
        }
        catch (Exception e) {
            KLogger.Write(e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    /**
     * Bypass happens only when the request asks for it and the user's flag allows it. A user
     * without the flag is logged with a warning, and the request continues with interrupting
     * workflows instead of being rejected.
     */
    private boolean shouldBypassInterruptibleWorkflows(CertificateRequestApi request, CertManUser user) {

        if (!request.isBypassInterruptibleWorkflows()) {
            return false;
        }

        // A null flag on the user counts as no permission.
        boolean canUserBypassWorkflows = DataUtils.FalseIfNull(user.getCanBypassInterruptibleWorkflows());
        if (!canUserBypassWorkflows) {
            KLogger.Write("User " + user.getUsername() + " attempted to bypass workflow, but they do not have permission to do so", KLogger.LOG_LEVEL_WARN);
            return false;
        }

        return true;
    }

    /**
     * Sends the issued certificate to the owner's email address; any failure, including a missing
     * address, is logged and swallowed.
     */
    private void emailCertToUser(CertManCertificate cert, CertManUser user) {
        // Send the certificate in PEM format back to the user in an email
        try {
            this.emailService.sendCertIssuedMail(user.getEmail(), cert);
        } catch (Exception e) {
            KLogger.Write("Failed to send email to " + user.getEmail() + " for certificate certificate with Issuer DN: " + cert.getIssuerDn() + " and Serial Number: " + cert.getSerialNumber() + " Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }

    public Optional<CertificateRequest> getCsrData(String id) {
        return this.certRequestRepository.findById(id);
    }

    /**
     * Returns every request record with no per-user filtering.
     */
    public List<CertificateRequest> getAllCsrs() {
        return this.certRequestRepository.findAll();
    }

    /**
     * Existence check only; it reports whether retained key data exists without checking who is
     * asking.
     */
    public boolean certHasKeyData(String certId) {
        return this.keyStoreRepository.findCertKeyStoreEntryByCertId(certId).isPresent();
    }

    /**
     * Shared by the three download methods. The certificate must exist and the logged-in user must
     * be its owner, compared case-insensitively by username, with no admin exception; a non-owner
     * gets 404. Retained key data must still exist. A "downloaded" history entry is saved before
     * the data is returned, so it is recorded even if a later format conversion fails.
     */
    private CertKeyStoreEntry getKeyStoreEntry(String certId) {
        Optional<CertManCertificate> certOpt = this.certRepository.findById(certId);

        if (!certOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No certificate with the ID " + certId + " was found");
        }

        CertManCertificate cert = certOpt.get();

        // Ensure we have a user and this user is the owner
        String loggedInUsername = UserUtils.GetLoggedInUsername();
        if (cert.getOwnerUsername().compareToIgnoreCase(loggedInUsername) != 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "User " + loggedInUsername + " does not own the certificate with ID " + certId + ". Only the owner can obtain the key data");
        }

        // We now know that the certificate exists and this user is the owner, so check if there's a p12
        Optional<CertKeyStoreEntry> entryOpt = this.keyStoreRepository.findCertKeyStoreEntryByCertId(certId);
        if (!entryOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Certificate with ID " + certId + " does not have any associated key data (PKCS12, JKS or PEM). Either the data has passed the key retention period or the system did not generate the keys/CSR for this certificate");
        }

        String user = UserUtils.GetLoggedInUsername();
        cert.addHistoryEvent("downloaded", "Key data was downloaded by user " + user);
        this.certRepository.save(cert);

        return entryOpt.get();
    }

    /**
     * Returns the stored Base64 PKCS12 unchanged; it is still protected by the password chosen at
     * issuance.
     */
    public String getP12Data(String certId) {
        String p12Data = getKeyStoreEntry(certId).getP12Data();
        KLogger.Write("PKCS12 data was downloaded for certificate with ID " + certId, KLogger.LOG_LEVEL_INFO);
        return p12Data;
    }

    /**
     * The stored password is decrypted with the master key so the PKCS12 can be opened and
     * re-encoded as JKS.
     */
    public String getJksData(String certId) {
        try {
            CertKeyStoreEntry keyEntry = getKeyStoreEntry(certId);
            String encryptedPassword = keyEntry.getEncryptedPassword();
            String clearMasterKey = CmSettings.GetClearEncryptionKey();
            String clearPassword = Crypto.DecryptDataWithAesKey(clearMasterKey, encryptedPassword);

            String jksData = CertUtils.ConvertP12toJKS(keyEntry.getP12Data(), clearPassword);
            KLogger.Write("JKS data was downloaded for certificate with ID " + certId, KLogger.LOG_LEVEL_INFO);
            return jksData;
        }
        catch (ResponseStatusException resEx) {
            // Kept separate so not-owner and no-key-data errors keep their 404 status instead of
            // becoming 500.
            throw resEx;
        }
        catch (Exception e) {
            KLogger.Write("There was an error attempting to convert the stored Pkcs12 data to JKS format. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to convert the data to JKS format");
        }
    }

    /**
     * Same as getJksData but converts to PEM; clearPrivateKey is passed to the converter, which
     * decides how the private key appears in the output.
     */
    public String getPemData(String certId, boolean clearPrivateKey) {
        try {
            CertKeyStoreEntry keyEntry = getKeyStoreEntry(certId);
            String encryptedPassword = keyEntry.getEncryptedPassword();
            String clearMasterKey = CmSettings.GetClearEncryptionKey();
            String clearPassword = Crypto.DecryptDataWithAesKey(clearMasterKey, encryptedPassword);

            String pemData = CertUtils.ConvertP12toPEM(keyEntry.getP12Data(), clearPassword, clearPrivateKey);
            KLogger.Write("PEM data was downloaded for certificate with ID " + certId, KLogger.LOG_LEVEL_INFO);
            return pemData;
        }
        catch (ResponseStatusException resEx) {
            throw resEx;
        }
        catch (Exception e) {
            KLogger.Write("There was an error attempting to convert the stored Pkcs12 data to PEM format. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to convert the data to PEM format");
        }
    }

    /**
     * Replaces the free-text extra details. Both values are required, with a PARTIAL_CONTENT
     * status when missing; an empty string is accepted and clears the text. The old value is read
     * before the setter so the history and log can show both; a null old value is shown as empty.
     */
    public CertManCertificate updateCertExtraDetails(String certId, String extraDetails) {
        if (certId == null || extraDetails == null) {
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Please supply id (the certificate ID to update) and extraDetails fields");
        }

        Optional<CertManCertificate> certOpt = this.certRepository.findById(certId);

        if (!certOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not update data as no certificate with the ID " + certId + " was found");
        }

        CertManCertificate cert = certOpt.get();

        String user = UserUtils.GetLoggedInUsername();

        String previousExtraDetails = cert.getExtraDetails() != null ? cert.getExtraDetails() : "";
        cert.addHistoryEvent("details updated", "Extra details changed by " + user + " from '" + previousExtraDetails + "' to '" + extraDetails + "'");
        cert.setExtraDetails(extraDetails);
        CertManCertificate updatedCert = this.certRepository.save(cert);

        KLogger.Write("Extra details changed by " + user + " for certificate with Subject: [" + cert.getSubjectDn() + "] and ID " + certId + " from '" + previousExtraDetails + "' to '" + extraDetails + "'", KLogger.LOG_LEVEL_INFO);
        return updatedCert;
    }

    /**
     * Replaces the extra email list as a whole; an empty array clears it, a null one is refused.
     * The old list is captured before overwriting for history and log.
     */
    public CertManCertificate updateCertExtraEmails(String certId, String[] extraEmails) {
        if (certId == null || extraEmails == null) {
            throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "Please supply id (the certificate ID to update) and extraEmails fields. To overwrite emails send an empty array");
        }

        Optional<CertManCertificate> certOpt = this.certRepository.findById(certId);

        if (!certOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not update emails as no certificate with the ID " + certId + " was found");
        }

        CertManCertificate cert = certOpt.get();

        String user = UserUtils.GetLoggedInUsername();

        String previousExtraEmails = cert.getExtraEmails() != null ? Arrays.toString(cert.getExtraEmails()) : "";
        cert.addHistoryEvent("emails updated", "Extra emails changed by " + user + " from '" + previousExtraEmails + "' to '" + Arrays.toString(extraEmails) + "'");
        cert.setExtraEmails(extraEmails);
        CertManCertificate updatedCert = this.certRepository.save(cert);

        KLogger.Write("Extra emails changed by user " + user + " for certificate with Subject: [" + cert.getSubjectDn() + "] and ID " + certId + " from '" + previousExtraEmails + "' to '" + Arrays.toString(extraEmails) + "'", KLogger.LOG_LEVEL_INFO);
        return updatedCert;
    }

    /**
     * Stores a Local CA's own certificate once. The acting user is optional, since this may run
     * with no authentication, and a failed lookup leaves it null. The issuer DN plus serial pair
     * decides whether it is already stored; if so the existing record is returned and nothing is
     * changed.
     */
    public CertManCertificate addLocalCaCertToRepo(LocalCaConfig ca, String issuerId, String csrId) {
        CertManUser user = null;
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            user = this.userService.loadCertManUserByUsername(authentication.getName());
        } catch (Exception e) {
            // No authenticated user, continue without one
        }

        CertManCertificate cmCert = new CertManCertificate(ca, user);
        cmCert.setCsrId(csrId);
        cmCert.setLocalCaId(ca.getId());

        List<CertManCertificate> certs = this.certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cmCert.getIssuerDn(), cmCert.getSerialNumber());

        if (certs.size() == 0) {
            cmCert = this.certRepository.insert(cmCert);
            KLogger.Write("Added CA certificate " + cmCert.getSubjectDn() + " for Local CA " + ca.getName() + " OK", KLogger.LOG_LEVEL_INFO);
        }
        else {
            cmCert = certs.get(0);
            KLogger.Write("Not adding CA certificate " + cmCert.getSubjectDn() + " for Local CA " + ca.getName() + " as it is already stored", KLogger.LOG_LEVEL_INFO);
        }

        return cmCert;
    }

    /**
     * Stores a certificate supplied as PEM unless one with the same issuer DN and serial already
     * exists, in which case the existing record is returned. A new record is inserted first and
     * then updated with its issuer's record id.
     */
    public CertManCertificate addCertToRepo(String pemCert, String historyMessage) {
        CertManCertificate cmCert = new CertManCertificate(pemCert);

        if (historyMessage != null && !historyMessage.isEmpty())
            cmCert.addHistoryEvent("imported by system", historyMessage);

        List<CertManCertificate> certs = this.certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cmCert.getIssuerDn(), cmCert.getSerialNumber());

        CertManCertificate certToReturn = null;

        if (certs.size() == 0) {
            certToReturn = this.certRepository.insert(cmCert);
            // Must come after the insert because getIssuerCertId loads the certificate by its new
            // id; failNicely makes a missing issuer store an empty id instead of failing.
            certToReturn.setIssuerCertId(getIssuerCertId(certToReturn.getId(), true));
            this.certRepository.save(certToReturn);
            KLogger.Write("Added CA certificate " + cmCert.getSubjectDn() + " OK", KLogger.LOG_LEVEL_INFO);
        }
        else {
            certToReturn = certs.get(0);
            KLogger.Write("Not adding CA certificate " + cmCert.getSubjectDn() + " as it is already stored", KLogger.LOG_LEVEL_INFO);
        }

        return certToReturn;
    }

    /**
     * Same insert-once logic as addCertToRepo for an issuer's CA certificate, with optional acting
     * user and no return value; a duplicate is only logged.
     */
    public void addCaCertToRepo(CertAuthority ca, String caCert) {
        CertManUser user = null;
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            user = this.userService.loadCertManUserByUsername(authentication.getName());
        } catch (Exception e) {
            // No authenticated user, continue without one
        }

        // Falls back to the logged-in username when no stored user could be loaded.
        String historyMessage = "CA Certificate added by Certdog when user '" + (user != null ? user.getUsername() : UserUtils.GetLoggedInUsername()) + "' created issuer '" + ca.getCaName() + "'";
        CertManCertificate cmCert = new CertManCertificate(ca, caCert, null, user, null, "CA certificate added by Certdog", null, historyMessage);

        List<CertManCertificate> certs = this.certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cmCert.getIssuerDn(), cmCert.getSerialNumber());

        if (certs.size() == 0) {
            cmCert = this.certRepository.insert(cmCert);
            cmCert.setIssuerCertId(getIssuerCertId(cmCert.getId(), true));
            this.certRepository.save(cmCert);
            KLogger.Write("Added CA certificate " + cmCert.getSubjectDn() + " for Issuer " + ca.getCaName() + " OK", KLogger.LOG_LEVEL_INFO);
        }
        else {
            KLogger.Write("Not adding CA certificate " + cmCert.getSubjectDn() + " for Issuer " + ca.getCaName() + " as it is already stored", KLogger.LOG_LEVEL_INFO);
        }
    }

    /**
     * Unfiltered lookup that throws a plain Exception, which callers turn into their own HTTP
     * errors.
     */
    public CertManCertificate getCertFromId(String certId) throws Exception {
        Optional<CertManCertificate> cert = this.certRepository.findById(certId);
        if (!cert.isPresent()) {
            throw new Exception("Could not locate certificate with ID " + certId);
        }
        return cert.get();
    }

    /**
     * Finds the issuing certificate among stored records. A root returns itself. Candidates are
     * looked up by the DER-encoded issuer DN and, when none match, by the issuer DN string. Each
     * candidate is then verified with CertIsIssuer, because several certificates can share a DN
     * with different keys. No verified candidate gives 422.
     */
    public X509Certificate getIssuerCert(X509Certificate cert) throws ResponseStatusException {
        try {
            if (CertUtils.IsCertificateRoot(cert)) {
                return cert;
            }

            // Get the issuer DN as Base64 of its DER encoding
            String dnDerEncodedB64 = CertUtils.GetIssuerDnDerEncodedB64(cert);

            // First try a fast lookup on the DER encoded subject DN, which older records may not have
            List<CertManCertificate> potentialIssuers = this.certRepository.findCertManCertificateBySubjectDnDerEncodedB64(dnDerEncodedB64);

            // If no matches, fall back to matching on the DN string
            if (potentialIssuers.size() == 0) {
                potentialIssuers = this.findBySubjectDn(CertUtils.GetIssuerDn(cert));
            }

            if  (potentialIssuers.size() == 0) {
                throw new Exception("No issuer certificate could be found");
            }

            // Work out which of the potential issuers is the correct one as they could have the same DN but a different public key
            for (CertManCertificate issuerCertMan : potentialIssuers) {
                X509Certificate issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                if (CertUtils.CertIsIssuer(cert, issuerCert)) {
                    return issuerCert;
                }
            }
        }
        catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate " + CertUtils.GetSubjectDn(cert) + " Error: " + e.getMessage());
        }

        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate " + CertUtils.GetSubjectDn(cert));
    }

    /**
     * Returns the issuer as PEM. The stored issuerCertId is tried first. If that is missing or
     * points to a deleted record, the error is only logged and the search by DN and signature in
     * getIssuerCert(X509Certificate) is used instead.
     */
    public String getIssuerCert(String certId) throws ResponseStatusException {
        // First thing to do is see if we have an issuerCertId set, if so, this can be found much more easily
        String issuerCertId = "";
        try {
            CertManCertificate c = getCertFromId(certId);
            issuerCertId = c.getIssuerCertId();
            if (issuerCertId != null && !issuerCertId.isEmpty()) {
                CertManCertificate issuerCert = getCertFromId(issuerCertId);
                return getCertFromId(issuerCert.getId()).getPemCert();
            }
        }
        catch (Exception e) {
            if (issuerCertId != null && !issuerCertId.isEmpty()) {
                KLogger.WriteTextLog("Certificate with ID: " + certId + " has an issuerId set but this issuer could not be found. Maybe it's been deleted?", KLogger.LOG_LEVEL_ERROR);
            }
        }

        X509Certificate cert = null;
        try {
            // A missing certificate or a PEM that does not parse becomes a 422 naming the
            // certificate id.
            cert = CertUtils.GetCertFromPem(getCertFromId(certId).getPemCert());
            if (cert == null) {
                throw new Exception("Could not find an issuer");
            }
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID "  + certId + ". " + e.getMessage());
        }

        try {
            return CertUtils.GetAsPem(getIssuerCert(cert));
        } catch (Exception e) {
            KLogger.Write("Unable to get PEM cert from X509Certificate when obtaining issuer. Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Could not obtain issuer certificate");
        }
    }

    /**
     * Returns the id of the stored record that issued the given certificate; a root returns its
     * own id. Candidates share the issuer DN and are verified one by one. With failNicely every
     * failure returns an empty string instead of throwing, which lets the repository-add methods
     * store an empty link.
     */
    public String getIssuerCertId(String certId, boolean failNicely) throws ResponseStatusException {
        try {
            CertManCertificate cert = getCertFromId(certId);

            if (cert.getRootCa()) {
                return certId;
            }

            List<CertManCertificate> potentialIssuers = this.findBySubjectDn(cert.getIssuerDn());

            if (potentialIssuers.size() == 0) {
                throw new Exception("No issuer certificate could not be found");
            }

            // Work out which of the potential issuers is the correct one as they could have the same DN but a different public key
            for (CertManCertificate issuerCertMan : potentialIssuers) {
                X509Certificate issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                X509Certificate x509Cert = CertUtils.GetCertFromPem(getCertFromId(certId).getPemCert());
                if (CertUtils.CertIsIssuer(x509Cert, issuerCert)) {
                    return issuerCertMan.getId();
                }
            }
        }
        catch (Exception e) {
            if (failNicely)
                return "";
            else
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " + certId + ". " + e.getMessage());
        }

        if (failNicely)
            return "";
        else
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " + certId + " as the issuer certificate could not be found");
    }

    /**
     * Builds a PKCS7 chain starting with the given certificate and walking up through stored
     * issuers. The walk stops at a root, at a DN with no stored candidates, or when no candidate
     * verifies, so a chain can be partial. By default the end entity comes first; false reverses
     * it, e.g. [leaf, intermediate, root] becomes [root, intermediate, leaf].
     */
    public String getP7ChainData(String certId, boolean orderEndEntityFirst) throws ResponseStatusException {
        ArrayList<String> certChain = new ArrayList<String>();
        try {
            CertManCertificate cert = this.getCertFromId(certId);
            certChain.add(cert.getPemCert());
            X509Certificate lastCert = CertUtils.GetCertFromPem(cert.getPemCert());

            if (!CertUtils.IsCertificateRoot(lastCert)) {
                boolean foundRoot = false;
                while (lastCert != null && !foundRoot) {
                    List<CertManCertificate> potentialIssuers = this.findBySubjectDn(CertUtils.GetIssuerDn(lastCert));
                    if (potentialIssuers.size() == 0) {
                        // No stored certificate has the issuer's DN, so the chain ends at the
                        // current certificate.
                        lastCert = null;
                        continue;
                    }

                    // Work out which of the potential issuers is the correct one as they could have the same DN but a different public key
                    boolean issuerFound = false;
                    for (CertManCertificate issuerCertMan : potentialIssuers) {
                        X509Certificate issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                        // Only a candidate that actually signed lastCert is added; it then becomes
                        // the next certificate to find an issuer for.
                        if (CertUtils.CertIsIssuer(lastCert, issuerCert)) {
                            certChain.add(issuerCertMan.getPemCert());
                            if (CertUtils.IsCertificateRoot(issuerCert))
                                foundRoot = true;
                            lastCert = issuerCert;
                            issuerFound = true;
                            break;
                        }
                    }

                    // None of the candidates issued the certificate, so the chain ends here
                    if (!issuerFound) {
                        lastCert = null;
                    }
                }
            }

            if (!orderEndEntityFirst) {
                Collections.reverse(certChain);
            }

            return CertUtils.GetP7FromCerts(certChain.toArray(new String[0]));
        }
        catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to create a P7 for the certificate with ID " + certId + ". " + e.getMessage());
        }
    }

    // -------------------  Statistics functions ------------------------

    public long getTotalNumberOfCerts() {
        // Counts every stored record, whatever its state.
        return this.certRepository.count();
    }

    /**
     * Counts revoked certificates that have not yet expired, so revoked ones past validTo are
     * excluded; a null username counts all owners, otherwise only that owner's.
     */
    public long getTotalNumberOfRevokedCerts(String username) {
        if (username == null) {
            return this.certRepository.countCertManCertificateByValidToAfterAndRevoked(new Date(), true);
        }
        else {
            return this.certRepository.countCertManCertificateByValidToAfterAndRevokedAndOwnerUsername(new Date(), true, username);
        }
    }

    public int getNumExpiredCerts(String username) {
        if (username == null) {
            // Expired means validTo before now, regardless of revoked or renewed state; the long
            // count is narrowed to int.
            return (int) this.certRepository.countCertManCertificateByValidToBefore(new Date());
        }
        else {
            return (int) this.certRepository.countCertManCertificateByValidToBeforeAndOwnerUsername(new Date(), username);
        }
    }

    public long getTotalNumberOfActiveCerts(String username) {
        if (username == null) {
            // Active here means unexpired, not revoked and not renewed, the same rule as the
            // "active" search status.
            return this.certRepository.countCertManCertificateByValidToAfterAndRevokedAndRenewed(new Date(), false, false);
        }
        else {
            return this.certRepository.countCertManCertificateByValidToAfterAndRevokedAndRenewedAndOwnerUsername(new Date(), false, false, username);
        }
    }

    public int getNumCertsExpiringBetween(Date from, Date to, String username) {
        if (username == null) {
            // Counts certificates expiring in the window that have not been renewed; revoked ones
            // are still included.
            return (int) this.certRepository.countCertManCertificateByValidToBetweenAndRenewed(from, to, false);
        }
        else {
            return (int) this.certRepository.countCertManCertificateByValidToBetweenAndOwnerUsernameAndRenewed(from, to, username, false);
        }
    }

    public int getNumCertsIssuedBetween(Date from, Date to, String username) {
        if (username == null) {
            // Issued in the window means validFrom falls inside it.
            return (int) this.certRepository.countCertManCertificateByValidFromBetween(from, to);
        }
        else {
            return (int) this.certRepository.countCertManCertificateByValidFromBetweenAndOwnerUsername(from, to, username);
        }
    }

    public int getNumActiveCertsByAlgorithm(String algorithm, String username) {
        if (username == null) {
            // Unexpired and unrevoked certificates using the given signature algorithm; unlike
            // getTotalNumberOfActiveCerts, renewed ones are included.
            return (int) this.certRepository.countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevoked(new Date(), algorithm, false);
        }
        else {
            return (int) this.certRepository.countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevokedAndOwnerUsername(new Date(), algorithm, false, username);
        }
    }

    public int getNumActiveCertsByHash(String algorithm, String username) {
        if (username == null) {
            // Same unexpired and unrevoked rule as the algorithm count, grouped by hash algorithm.
            return (int) this.certRepository.countCertManCertificateByValidToAfterAndHashAlgorithmAndRevoked(new Date(), algorithm, false);
        }
        else {
            return (int) this.certRepository.countCertManCertificateByValidToAfterAndHashAlgorithmAndRevokedAndOwnerUsername(new Date(), algorithm, false, username);
        }
    }

    public int getNumActiveCertsByKeySize(String keySize, String username) {
        if (username == null) {
            // Same rule grouped by key size, which is matched as a string.
            return (int) this.certRepository.countCertManCertificateByValidToAfterAndKeySizeAndRevoked(new Date(), keySize, false);
        }
        else {
            return (int) this.certRepository.countCertManCertificateByValidToAfterAndKeySizeAndRevokedAndOwnerUsername(new Date(), keySize, false, username);
        }
    }

    public int getNumActiveCertsByIssuer(String issuerDn, String username) {
        if (username == null) {
            // Same rule grouped by exact issuer DN; the DN is not normalised here, so it must
            // already match the stored form.
            return (int) this.certRepository.countCertManCertificateByIssuerDnAndValidToAfterAndRevoked(issuerDn, new Date(), false);
        }
        else {
            return (int) this.certRepository.countCertManCertificateByIssuerDnAndValidToAfterAndRevokedAndOwnerUsername(issuerDn, new Date(), false, username);
        }
    }
}
