/*
 * Manages stored SCEP server configurations: listing, creating, updating and deleting them, plus a
 * maintenance pass that replaces expiring API tokens and RA certificates. Incoming requests go
 * through populateFromApi, which maps them to ScepConfig, fills defaults and clears
 * service-managed fields, and then through checkSettings, which rejects invalid values with 422
 * errors. Creation can provision a dedicated team, user and approval workflow, then issues an API
 * token for the user and an RA certificate from the RA issuer, copies both issuers' CA chains and
 * inserts the record, undoing what it created if a step fails. Tokens, the RA private key and the
 * global shared secret are stored encrypted through Crypto, and responses pass through
 * populateToApi, which blanks the key and secret.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.scep.ScepConfig;
import com.misario.pki.certman.model.scep.api.ScepConfigApi;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.repositories.ApiTokenRepository;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.CsrGeneratorRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.ScepConfigRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.service.workflow.RunWorkflows;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.PasswordUtils;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.modelmapper.ModelMapper;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring injects all fourteen collaborators through the constructor. The class has no mutable
 * fields of its own, so each call works only on the ScepConfig it loads or builds.
 */
@Service
public class ScepConfigService {

    /**
     * Fallback lifetime that getNewApiToken uses when the config's token lifetime is zero or
     * negative.
     */
    private static final int DEFAULT_TOKEN_LIFETIME_SECONDS = 2592000; // 30 days
    /**
     * Lower bound enforced by checkSettings, so any config that passed validation asks for tokens
     * lasting at least this long.
     */
    private static final int MINIMUM_TOKEN_LIFETIME_SECONDS = 86400; // 1 day
    /**
     * Fraction of a token's total lifetime. checkRaCertsAndTokens replaces the token once the
     * remaining fraction is at or below this value, so a 30-day token is replaced when 3 days or
     * less are left.
     */
    private static final float TOKEN_RENEW_PERCENT_BEFORE_EXPIRY = 0.1F;
    /**
     * The pattern is anchored and uses +, so an empty alias fails: "scep01" matches, while
     * "scep-01" and "" do not.
     */
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

    private final ScepConfigRepository scepConfigRepository;
    /**
     * Holds CertAuthority records for both the certificate issuer and the RA issuer; their CA
     * chains are copied into the config.
     */
    private final CertAuthorityRepository issuerRepository;
    private final LocalUserRepository userRepository;
    private final JwtTokenProvider jwtTokenProvider;
    private final ApiTokenService apiTokenService;
    private final TeamsRepository teamsRepository;
    private final CertificateService certificateService;
    private final CsrGeneratorRepository csrGeneratorRepository;
    /**
     * Read by checkRaCertsAndTokens to find a config's current token and its creation and expiry
     * times.
     */
    private final ApiTokenRepository apiTokenRepository;
    private final TokensRepository tokensRepository;
    private final CertificateRepository certificateRepository;
    private final ScepSecretService scepSecretService;
    private final ScepTrustedCertService scepTrustedCertService;
    private final WorkflowService workflowService;

    public ScepConfigService(
        ScepConfigRepository scepConfigRepository,
        CertAuthorityRepository issuerRepository,
        LocalUserRepository userRepository,
        JwtTokenProvider jwtTokenProvider,
        ApiTokenService apiTokenService,
        TeamsRepository teamsRepository,
        CertificateService certificateService,
        CsrGeneratorRepository csrGeneratorRepository,
        ApiTokenRepository apiTokenRepository,
        TokensRepository tokensRepository,
        CertificateRepository certificateRepository,
        ScepSecretService scepSecretService,
        ScepTrustedCertService scepTrustedCertService,
        WorkflowService workflowService
    ) {
        this.scepConfigRepository = scepConfigRepository;
        this.issuerRepository = issuerRepository;
        this.userRepository = userRepository;
        this.jwtTokenProvider = jwtTokenProvider;
        this.apiTokenService = apiTokenService;
        this.teamsRepository = teamsRepository;
        this.certificateService = certificateService;
        this.csrGeneratorRepository = csrGeneratorRepository;
        this.apiTokenRepository = apiTokenRepository;
        this.tokensRepository = tokensRepository;
        this.certificateRepository = certificateRepository;
        this.scepSecretService = scepSecretService;
        this.scepTrustedCertService = scepTrustedCertService;
        this.workflowService = workflowService;
    }

    /**
     * Every returned item goes through populateToApi, so the encrypted RA key and global secret
     * come back blank.
     */
    public List<ScepConfigApi> getAllScepServers() {
        return scepConfigRepository.findAll().stream().map(this::populateToApi).toList();
    }

    /**
     * A missing ID is reported as 422 rather than 404, the same as in updateScepServer and
     * deleteScepServer.
     */
    public ScepConfigApi getScepServer(String id) {
        return scepConfigRepository.findById(id).map(this::populateToApi)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no SCEP Server with ID " + id));
    }

    /**
     * The steps run in a fixed order because each one uses what the previous one stored on config.
     * The user ID must be set before a token can be made for it, and the team and user IDs must be
     * set before the RA certificate request, which names the team and is issued as that user. The
     * record is inserted only at the end, so nothing is persisted until every component exists.
     */
    public ScepConfigApi addScepServer(ScepConfigApi apiConfig) {

        // Declared outside the try so the catch can see which IDs were filled in. It stays null
        // only if populateFromApi itself threw, and at that point nothing has been created yet.
        ScepConfig config = null;
        try {
            // Convert to config
            config = populateFromApi(apiConfig);

            // Check settings are valid
            checkSettings(config, apiConfig);

            // Get Component Name - Required to create individual team, user and workflow for the SCEP server, also token and RA cert
            String componentName = config.getName().replaceAll(" ", "") + "-" + DataUtils.GetRandomNumberString(5);

            // Get team and user - Either create or lookup existing
            CertManUser scepUser;
            // Example: the name "Office Printers" gives a component name of "OfficePrinters-" plus
            // a random suffix, which yields team "SCEPTeam-OfficePrinters-…" and user
            // "SCEPUser-OfficePrinters-…". Only spaces are removed from the name.
            if (apiConfig.getAutoCreateUserDetails() != null && apiConfig.getAutoCreateUserDetails()) {

                // Create SCEP Team
                CertManTeam scepTeam = createScepRaTeam(componentName, config.getName(), apiConfig.getCertIssuerId(), apiConfig.getRaIssuerId());
                // Each ID is written onto config as soon as its record exists, so the catch block
                // can find and delete it if a later step fails.
                config.setTeamId(scepTeam.getId());

                // Create SCEP User
                scepUser = createScepUser(componentName, scepTeam.getId());
                config.setUserId(scepUser.getId());

            } else {

                // Get team and user information
                CertManTeam scepTeam = teamsRepository.findById(apiConfig.getTeamId()).get();
                // checkSettings has already confirmed that both the team and the user IDs exist,
                // so these get() calls find a record.
                scepUser = userRepository.findById(apiConfig.getUserId()).get();

                // Check user is member of team
                if (scepUser.getTeamsIds() == null || !Arrays.asList(scepUser.getTeamsIds()).contains(scepTeam.getId())) {
                    // Membership is checked against the user's teamsIds array; a user with no
                    // teams fails here.
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The provided user is not a member of the team");
                }

                // Check team permissions for Certificate Issuer and RA Issuer
                List<String> authorisedCas = Arrays.asList(scepTeam.getAuthorisedCas() != null ? scepTeam.getAuthorisedCas() : new String[0]);
                // The supplied team must list both issuers among its authorised CAs, and a team
                // without the list is treated as having none. Auto-created teams are given exactly
                // these two IDs.
                if (!authorisedCas.contains(apiConfig.getCertIssuerId()) || !authorisedCas.contains(apiConfig.getRaIssuerId())) {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The provided team does not have permissions on both the Certificate Issuer and RA Issuer");
                }
            }

            // Get new API Token
            getNewApiToken(config);

            // Create RA certificate
            refreshRaCertificate(config);

            // Get the certificate and RA chain
            CertAuthority certIssuer = issuerRepository.findById(config.getCertIssuerId()).get();
            // Each issuer's PEM CA chain is stored as base64 DER strings, in the same order. Both
            // issuers were checked to exist, so get() finds them.
            config.setCertIssuerChain(base64FromPemChain(certIssuer.getCaCerts()));
            CertAuthority raIssuer = issuerRepository.findById(config.getRaIssuerId()).get();
            config.setRaChain(base64FromPemChain(raIssuer.getCaCerts()));

            // Create workflow if required
            if (config.isAllowUnauthorisedRequests() && DataUtils.FalseIfNull(apiConfig.getAutoCreateWorkflow())) {
                // The workflow is created only when unauthorised requests are allowed and the
                // caller asked for it. It is tied to scepUser, which is set in both branches
                // above.
                Workflow workflow = createScepWorkflow(componentName, config.getName(), scepUser);
                config.setWorkflowId(workflow.getId());
            }

            // Save the SCEP server details
            config.setUpdatedAt(Instant.now());
            // insert is where a clash on a unique name or alias shows up as DuplicateKeyException,
            // which the catch turns into a 422. The returned object carries the stored ID, which
            // the catch uses if the final mapping fails.
            config = scepConfigRepository.insert(config);

            // Return the SCEP server details
            return populateToApi(config);

        } catch(Exception ex) {

            // Delete any items created before the error
            if (config == null) throw ex;
            // The team, user and RA cert are deleted only when this call created them. IDs that
            // came with the request are left alone.
            if (DataUtils.FalseIfNull(apiConfig.getAutoCreateUserDetails())) {
                // With auto-create on, checkSettings required the request's user and team IDs to
                // be null, so any ID present here was created by this call.
                if (config.getUserId() != null && !config.getUserId().equals(apiConfig.getUserId())) {
                    userRepository.deleteById(config.getUserId());
                }
                if (config.getTeamId() != null && !config.getTeamId().equals(apiConfig.getTeamId())) {
                    teamsRepository.deleteById(config.getTeamId());
                }
            }
            // The workflow ID is set only after createScepWorkflow returns, so a failure inside
            // that call leaves nothing to delete here.
            if (config.isAllowUnauthorisedRequests() && DataUtils.FalseIfNull(apiConfig.getAutoCreateWorkflow())) {
                if (config.getWorkflowId() != null) {
                    workflowService.deleteWorkflow(config.getWorkflowId());
                }
            }
            // A token ID is present once getNewApiToken got past addToken, even if its later
            // encryption step failed, so revoking here covers both cases.
            if (config.getTokenId() != null) {
                apiTokenService.revokeToken(config.getTokenId());
            }
            // populateFromApi cleared any incoming RA cert ID, so a non-null ID here comes from
            // refreshRaCertificate. The record is deleted from the repository, not revoked at the
            // CA.
            if (config.getRaCertId() != null && !config.getRaCertId().equals(apiConfig.getRaCertId())) {
                certificateRepository.deleteById(config.getRaCertId());
            }
            // An ID exists only if insert succeeded and a later step threw.
            if (config.getId() != null) {
                scepConfigRepository.deleteById(config.getId());
            }

            // Return the correct error
            if (ex instanceof DuplicateKeyException) {
                // A duplicate name or alias becomes a 422. Everything else, including the
                // ResponseStatusExceptions raised above, is rethrown unchanged after the cleanup.
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A SCEP Server with the provided name or alias already exists");
            } else {
                throw ex;
            }
        }

    }

    /**
     * Overlays the request onto the stored record and validates the result. Token, RA certificate
     * and chains are replaced only where needed. Unlike addScepServer, this method creates and
     * removes no team, user or workflow.
     */
    public ScepConfigApi updateScepServer(String id, ScepConfigApi apiConfig) {

        // Fetch config by ID = fail if doesn't exist
        ScepConfig config = scepConfigRepository.findById(id)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no SCEP Server with ID " + id));

        // Store if certain fields have changed
        boolean certIssuerChanged = !apiConfig.getCertIssuerId().equals(config.getCertIssuerId());
        // The change flags are taken before the merge below writes the request's values into
        // config, so they compare the request against the stored record rather than against the
        // merged one.
        boolean raIssuerChanged = !apiConfig.getRaIssuerId().equals(config.getRaIssuerId());
        boolean raCsrGenChanged = !apiConfig.getRaCsrGenId().equals(config.getRaCsrGenId());
        boolean userChanged = !apiConfig.getUserId().equals(config.getUserId());
        // Kept so the catch can tell new token and RA cert IDs from the stored ones, and so the
        // old token can be revoked after a successful save.
        String oldTokenId = config.getTokenId();
        String oldRaCertId = config.getRaCertId();

        // Convert API object
        ScepConfig update = populateFromApi(apiConfig);

        // Replace non-null values in config object
        DataUtils.CopyNonNullProperties(update, config);

        // Check settings
        checkSettings(config, apiConfig);

        // Only the steps that create external records sit inside the try; validation failures
        // above throw before anything needs undoing.
        try {

            // Update chains if changed
            if (certIssuerChanged) {
                // Only the chain of an issuer whose ID changed is rebuilt, and checkSettings has
                // already confirmed that the new ID exists.
                config.setCertIssuerChain(base64FromPemChain(issuerRepository.findById(config.getCertIssuerId()).get().getCaCerts()));
            }
            if (raIssuerChanged) {
                config.setRaChain(base64FromPemChain(issuerRepository.findById(config.getRaIssuerId()).get().getCaCerts()));
            }

            // Create new token if user changed or renew now requested
            if (userChanged || apiConfig.getRenewTokenNow() != null && apiConfig.getRenewTokenNow()) {
                // A changed user needs a token in that user's name. The new token ID replaces the
                // old one on config, and the old token is handled after the save.
                getNewApiToken(config);
            }

            // Refresh RA certificate if manually requested
            if (apiConfig.getRenewRaNow() != null && apiConfig.getRenewRaNow()) {
                // Renews the existing RA certificate if its record still exists, and otherwise
                // issues a new one, using the merged team, DN and CSR generator.
                refreshRaCertificate(config);
            }

            // Save the SCEP server details
            config.setUpdatedAt(Instant.now());
            // save overwrites the stored record; a name or alias that clashes with another server
            // shows up here as DuplicateKeyException.
            config = scepConfigRepository.save(config);

        } catch(Exception ex) {

            // Revoke any new token, delete any new RA cert
            if (config.getTokenId() != null && !config.getTokenId().equals(oldTokenId)) {
                // The IDs are compared with those captured before the merge, so a stored token or
                // RA cert is never removed when the update fails.
                apiTokenService.revokeToken(config.getTokenId());
            }
            if (config.getRaCertId() != null && !config.getRaCertId().equals(oldRaCertId)) {
                certificateRepository.deleteById(config.getRaCertId());
            }

            // Return the correct error
            if (ex instanceof DuplicateKeyException) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A SCEP Server with the provided name or alias already exists");
            } else {
                throw ex;
            }
        }

        // The replaced token is revoked once the new one is saved
        if (oldTokenId != null && !oldTokenId.equals(config.getTokenId())) {
            // The old token is revoked only after the save, so a failed update leaves it both
            // stored and unrevoked.
            apiTokenService.revokeToken(oldTokenId);
        }

        // Return the SCEP server details
        return populateToApi(config);
    }

    /**
     * Cleanup runs before the record is removed, so if any step throws (for example, a missing
     * user or RA issuer in revokeRaCertificate), the config record remains. A failure to revoke at
     * the CA itself is only logged and does not stop the delete.
     */
    public void deleteScepServer(String id) {

        // Fetch config by ID = fail if doesn't exist
        ScepConfig config = scepConfigRepository.findById(id)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no SCEP Server with ID " + id));

        // Revoke RA certificate
        revokeRaCertificate(config.getRaCertId(), config.getUserId(), config.getRaIssuerId());

        // Delete all secrets for SCEP server
        scepSecretService.deleteAllSecretsByScepId(id);

        // Delete all trusted certs for SCEP server
        scepTrustedCertService.deleteAllTrustedCertsByScepId(id);

        // Revoke token linked to SCEP server
        apiTokenService.revokeToken(config.getTokenId());

        // Delete the SCEP server
        scepConfigRepository.deleteById(id);
    }

    /**
     * A new ModelMapper is built on every call. The encrypted RA key and the global shared secret
     * are replaced with empty strings, so neither is returned in a response.
     */
    private ScepConfigApi populateToApi(ScepConfig config) {
        ModelMapper mapper = new ModelMapper();
        ScepConfigApi apiConfig = mapper.map(config, ScepConfigApi.class);
        apiConfig.setEncryptedRaKey("");
        apiConfig.setEncryptedGlobalSharedSecret("");
        return apiConfig;
    }

    /**
     * Maps a request onto a new ScepConfig, fills defaults for any boolean the caller left null,
     * and clears the fields that only this service sets. The defaults depend on the request's null
     * wrappers, so an explicit false from the caller is kept.
     */
    private ScepConfig populateFromApi(ScepConfigApi apiConfig) {
        ModelMapper mapper = new ModelMapper();
        ScepConfig config = mapper.map(apiConfig, ScepConfig.class);

        // Set defaults for boolean values if null
        if (apiConfig.getServiceEnabled() == null) { config.setServiceEnabled(true); }
        if (apiConfig.getEnforcePostPkiOperation() == null) { config.setEnforcePostPkiOperation(true); }
        if (apiConfig.getEnforceCorrectKeyUsage() == null) { config.setEnforceCorrectKeyUsage(true); }
        if (apiConfig.getRespectKeyUsage() == null) { config.setRespectKeyUsage(true); }
        if (apiConfig.getEnforceMatchingCertAndP10() == null) { config.setEnforceMatchingCertAndP10(true); }
        if (apiConfig.getEnforceCorrectContentType() == null) { config.setEnforceCorrectContentType(false); }
        if (apiConfig.getUseGlobalSharedSecret() == null) { config.setUseGlobalSharedSecret(false); }
        if (apiConfig.getUseLongLifeSharedSecret() == null) { config.setUseLongLifeSharedSecret(false); }
        if (apiConfig.getAllowUnauthorisedRequests() == null) { config.setAllowUnauthorisedRequests(true); }
        if (apiConfig.getAllowAuthViaCerts() == null) { config.setAllowAuthViaCerts(true); }
        if (apiConfig.getAllowIssueWithTrustedCerts() == null) { config.setAllowIssueWithTrustedCerts(false); }
        if (apiConfig.getAllowIssueWithPastCerts() == null) { config.setAllowIssueWithPastCerts(false); }
        if (apiConfig.getBypassIssuerCheck() == null) { config.setBypassIssuerCheck(false); }
        if (apiConfig.getAutoRenew() == null) { config.setAutoRenew(false); }

        // Set default(s) for some text values if null
        if (DataUtils.StrIsEmpty(apiConfig.getCertdogApiUrl())) { config.setCertdogApiUrl("https://127.0.0.1/certdog/api/"); }
        // Both URLs fall back to loopback defaults when DataUtils.StrIsEmpty reports them as
        // empty.
        if (DataUtils.StrIsEmpty(apiConfig.getBaseUrl())) { config.setBaseUrl("http://127.0.0.1/certdog/"); }

        // Null values which are set internally
        config.setId(null);
        // Clearing these fields means a caller cannot supply its own token, RA certificate, key,
        // chains or workflow; the service fills them itself. The ID is cleared too, so
        // updateScepServer works from the path ID and the stored record.
        config.setTokenId(null);
        config.setRaCertId(null);
        config.setRaChain(null);
        config.setRaCert(null);
        config.setEncryptedRaKey(null);
        config.setCertIssuerChain(null);
        config.setWorkflowId(null);

        // If a global shared secret is provided, encrypt it
        if (!DataUtils.StrIsEmpty(apiConfig.getEncryptedGlobalSharedSecret())) {
            // Whatever the caller sends in this field goes through Crypto.EncryptPassword before
            // storage, so it arrives as the plain secret and is stored encrypted. If the value is
            // empty it is left as mapped, and checkSettings rejects that when the global secret is
            // enabled.
            try {
                config.setEncryptedGlobalSharedSecret(Crypto.EncryptPassword(apiConfig.getEncryptedGlobalSharedSecret()));

            } catch (CertManException ex) {
                KLogger.Write("There was an error encrypting the global shared secret for the SCEP server (" + ex.getMessage() + "). Check the master password is correct and the encryption key has been loaded successfully.", KLogger.LOG_LEVEL_ERROR);
                // The cause is logged together with a hint about the master password, while the
                // client receives only a generic 500.
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encrypting the global shared secret for the SCEP server");
            }
        }

        return config;
    }

    /**
     * Throws a 422 ResponseStatusException on the first broken rule, checking in the order below.
     * The existence checks on both issuer IDs run before the issuer comparison, so its get() calls
     * find a record.
     */
    private void checkSettings(ScepConfig config, ScepConfigApi apiConfig) {

        // If Name is null/empty throw an error
        if (DataUtils.StrIsEmpty(config.getName())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A name must be provided");
        }

        // if Alias contains non [a-zA-Z0-9] characters throw an error
        if (!ALPHANUMERIC_PATTERN.matcher(config.getAlias()).matches()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid alphanumeric alias must be provided");
        }

        // If Issuer ID is null or invalid throw an error
        if (config.getCertIssuerId() == null || !issuerRepository.existsById(config.getCertIssuerId())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid Certificate Issuer ID must be provided");
        }

        // If RA Issuer ID is null or invalid throw an error
        if (config.getRaIssuerId() == null || !issuerRepository.existsById(config.getRaIssuerId())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid RA Issuer ID must be provided");
        }

        // If RA CSR Generator ID is null or invalid throw an error
        if (config.getRaCsrGenId() == null || !csrGeneratorRepository.existsById(config.getRaCsrGenId())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid RA CSR Generator ID must be provided");
        }

        // If ignore issuer check is false, ensure cert and RA issuers have same backing CA
        if (!config.isBypassIssuerCheck()) {
            // Two issuers count as backed by the same CA when their CA subject DNs are equal
            // strings; the comparison is exact.
            CertAuthority certIssuer = issuerRepository.findById(config.getCertIssuerId()).get();
            CertAuthority raIssuer = issuerRepository.findById(config.getRaIssuerId()).get();
            if (!certIssuer.getCaSubjectDn().equals(raIssuer.getCaSubjectDn())) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Certificate Issuer and RA Issuer must have the same backing CA. Enable the 'Bypass Issuer Check' option to ignore this error.");
            }
        }

        // If auto create team/user is true, ensure team/user IDs are null, otherwise ensure team/user IDs are valid
        if (DataUtils.FalseIfNull(apiConfig.getAutoCreateUserDetails())) {
            // Auto-create and explicit IDs exclude each other. With auto-create on, both IDs must
            // be absent; with it off or null, both must name existing records.
            if (config.getTeamId() != null) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Team ID cannot be provided when Auto Create User Details is enabled");
            }
            if (config.getUserId() != null) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User ID cannot be provided when Auto Create User Details is enabled");
            }
        } else {
            if (config.getTeamId() == null || !teamsRepository.existsById(config.getTeamId())) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid Team ID must be provided, could not find team with ID " + apiConfig.getTeamId());
            }
            if (config.getUserId() == null || !userRepository.existsById(config.getUserId())) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid User ID must be provided, could not find user with ID " + apiConfig.getUserId());
            }
        }

        // If Token Lifetime is less than 86400 throw an error
        if (config.getTokenLifetime() < MINIMUM_TOKEN_LIFETIME_SECONDS) {
            // Example: 3600 fails and 86400 passes.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Token Lifetime must be at least " + MINIMUM_TOKEN_LIFETIME_SECONDS + " seconds");
        }

        // If RA DN is null throw an error
        if (DataUtils.StrIsEmpty(config.getRaDn())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A valid RA DN must be provided");
        }

        // if RA cert renew percentage is not between 0-99 throw an error
        if (config.getRenewPercentBeforeExpiry() < 0 || config.getRenewPercentBeforeExpiry() > 99) {
            // Both ends are inclusive: 0 and 99 pass, and 100 fails. checkRaCertsAndTokens divides
            // this value by 100 to get the fraction of validity left at which the RA certificate
            // is renewed.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Renew Percent Before Expiry must be between 0 and 99");
        }

        // If global secret is enabled, check global secret is not null
        if (config.isUseGlobalSharedSecret()) {
            if (DataUtils.StrIsEmpty(config.getEncryptedGlobalSharedSecret())) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A global shared secret must be provided if enabled");
            }
        }

        // If unauthorised REQs enabled, check poll counts
        if (config.isAllowUnauthorisedRequests()) {
            // The poll limits matter only when unauthorised requests are allowed, so they are not
            // checked otherwise.
            if (config.getMaxPollCount() < 1) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Max Poll Count must be at least 1");
            }
            if (config.getMinPollInterval() < 1) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Min Poll Interval must be at least 1 second");
            }
        }

        // If signature algorithm is null throw an error
        if (DataUtils.StrIsEmpty(config.getSignatureAlgorithm())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Signature Algorithm must be provided");
        }

    }

    /**
     * The team's authorised CAs are exactly the two issuers, which is what addScepServer requires
     * of a team supplied by the caller. The group arrays are set to empty rather than left null,
     * and issue and reminder emails are turned off.
     */
    private CertManTeam createScepRaTeam(String componentName, String scepName, String certIssuerId, String raIssuerId) {

        CertManTeam team = new CertManTeam();
        team.setName("SCEPTeam-" + componentName);
        team.setDescription("SCEP Team for " + scepName + " SCEP server");
        team.setAuthorisedCas(new String[]{certIssuerId, raIssuerId});
        team.setInternalGroup(LocalUserGroups.USER_GROUP);
        team.setDontSendEmailsOnIssue(true);
        team.setDontSendReminderEmails(true);
        team.setAdminUsernames(new String[]{});
        team.setAdGroups(new String[]{});
        team.setOauthGroups(new String[]{});

        // Save to DB and return
        return teamsRepository.insert(team);
    }

    /**
     * The password is random, 50 characters long, and kept nowhere else in this class; the SCEP
     * server uses the API token from getNewApiToken instead. The user belongs only to the new team
     * and may bypass interruptible workflows.
     */
    private CertManUser createScepUser(String componentName, String teamId) {

        CertManUser scepUser = new CertManUser();
        scepUser.setUsername("SCEPUser-" + componentName);
        scepUser.setPassword(PasswordUtils.GenerateRandomPassword(50));
        scepUser.setEmail("");
        scepUser.setEnabled(true);
        scepUser.setMustChangePassword(false);
        scepUser.setTeamsIds(new String[]{teamId});
        scepUser.setGroup(LocalUserGroups.USER_GROUP);
        scepUser.setCanBypassInterruptibleWorkflows(true);

        // Save to DB and return
        return userRepository.insert(scepUser);
    }

    /**
     * Attaches to the Certificate Requested action for this one user and requires approval from
     * any admin. It is created through WorkflowService, and addScepServer's cleanup removes it the
     * same way.
     */
    private Workflow createScepWorkflow(String componentName, String scepName, CertManUser scepUser) {

        Workflow workflow = new Workflow();

        // Set some values
        workflow.setEnabled(true);
        workflow.setName("SCEPWorkflow-" + componentName);
        workflow.setDescription("Unauthorised SCEP request workflow for the " + scepName + " SCEP server");
        workflow.setOnAction("Certificate Requested");
        workflow.setWhereUserIds(new String[]{scepUser.getId()});
        workflow.setDoAction("Obtain Approval");
        workflow.setApprovalFromType("Any Admin");

        // Create Workflow
        return workflowService.addWorkflow(workflow);
    }

    /**
     * Sets tokenId and the encrypted token on config, but neither saves config nor revokes an
     * earlier token; callers do both. Requires config's user ID to point at an existing user.
     */
    private void getNewApiToken(ScepConfig config) {

        // Get the user
        CertManUser user = userRepository.findById(config.getUserId())
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "The SCEP configuration contains an invalid user with ID " + config.getUserId()));

        // Create API Token
        ApiToken token;
        try {
            // Validated configs have at least 86400 here; a value of zero or less falls back to
            // 2592000 seconds.
            int lifetime = config.getTokenLifetime() > 0 ? config.getTokenLifetime() : DEFAULT_TOKEN_LIFETIME_SECONDS;
            String jwtToken = jwtTokenProvider.createApiToken(user.getUsername(), lifetime);
            // Example: the name "Office Printers" gives "SCEPToken-OfficePrinters-" followed by a
            // fresh random suffix on each call.
            String tokenName = "SCEPToken-" + config.getName().replace(" ", "") + "-" + DataUtils.GetRandomNumberString(6);
            // The expiry passed to addToken is taken from the JWT that was just created.
            token = apiTokenService.addToken(user, tokenName, jwtToken, jwtTokenProvider.getExpiryFromToken(jwtToken));
        } catch (Exception ex) {
            // Any failure here, including one from addToken, becomes a 500 and leaves config
            // unchanged, because tokenId is set only afterwards.
            KLogger.Write("There was an error creating a token for the SCEP server (" + ex.getMessage() + ").", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error creating a token for the SCEP server");
        }

        // Update SCEP Config
        config.setTokenId(token.getId());
        // tokenId is set before encryption, so if encryption fails, the caller's cleanup still
        // sees the new token and revokes it.
        try {
            config.setEncryptedCertdogAuthToken(Crypto.EncryptPassword(token.getToken()));
        } catch (CertManException ex) {
            KLogger.Write("There was an error encrypting a token for the SCEP server (" + ex.getMessage() + "). Check the master password is correct and the encryption key has been loaded successfully.", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encrypting a token for the SCEP server");
        }
    }

    /**
     * Issues or renews the RA certificate as the SCEP user and stores its ID, its base64 DER
     * certificate and its encrypted base64 private key on config, without saving. Needs config's
     * user, team, RA issuer, DN and CSR generator to be set.
     */
    private void refreshRaCertificate(ScepConfig config) {

        // Generate random password of 20 characters
        String p12Password = PasswordUtils.GenerateRandomPassword(20);

        // Create Certificate Request API
        CertificateRequestApi request = new CertificateRequestApi();
        request.setIssuerId(config.getRaIssuerId());
        request.setDn(config.getRaDn());
        request.setTeamId(config.getTeamId());
        request.setCsrGeneratorId(config.getRaCsrGenId());
        // The random P12 password exists only for this call. It protects the returned P12 until
        // the key is extracted below, and it is not stored.
        request.setP12Password(p12Password);
        request.setExtraInfo(config.getAdditionalCertInfo());

        // Get Username
        String username = userRepository.findById(config.getUserId())
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "The SCEP configuration contains an invalid user with ID " + config.getUserId()))
            .getUsername();

        // Get the issued cert
        CertificateResponseApi result;
        // An RA cert ID whose record has been deleted falls through to a fresh request instead of
        // a renewal.
        if (config.getRaCertId() != null && certificateRepository.existsById(config.getRaCertId())) {

            // Renew cert
            result = certificateService.renewCert(config.getRaCertId(), request, RunWorkflows.DO_NOT_RUN_INTERRUPTIBLE, username);

        } else {

            // Issue cert
            result = certificateService.requestCert(request, RunWorkflows.DO_NOT_RUN_INTERRUPTIBLE, username);
        }

        // Check cert status is "Issued"
        if (!result.getStatus().equals(CertificateResponseApi.STATUS_ISSUED)) {
            // Any status other than issued fails with a 500, because the certificate and key are
            // read from the result straight after.
            KLogger.Write("There was an error obtaining the RA certificate for the SCEP server (status: " + result.getStatus() + ").", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error obtaining the RA certificate for the SCEP server");
        }

        // Update config with RA cert data
        config.setRaCertId(result.getId());

        // Base64 encode the issued RA cert
        try {
            // raCertId is already set at this point, so if an encoding step fails, the callers'
            // cleanup can still find and delete the new certificate.
            X509Certificate cert = CertUtils.GetCertFromPem(result.getPemCert());
            config.setRaCert(Base64.getEncoder().encodeToString(cert.getEncoded()));
        } catch (CertificateEncodingException e) {
            KLogger.Write("There was an error encoding the RA certificate for the SCEP server (" + e.getMessage() + ").", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encoding the RA certificate for the SCEP server");
        }

        // Base64 encode the private key
        String encodedKey;
        try {
            // The key is opened from the P12 with the one-time password and stored as base64 of
            // the key's own encoded form.
            PrivateKey key = CertUtils.GetPrivateKeyFromP12(result.getP12Data(), p12Password);
            encodedKey = Base64.getEncoder().encodeToString(key.getEncoded());
        } catch (Exception e) {
            KLogger.Write("There was an error encoding the RA private key for the SCEP server (" + e.getMessage() + ").", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encoding the RA private key for the SCEP server");
        }

        // Encrypt the private key
        try {
            // The key is stored only in encrypted form, and populateToApi blanks this field before
            // any response.
            config.setEncryptedRaKey(Crypto.EncryptPassword(encodedKey));
        } catch (CertManException ex) {
            KLogger.Write("There was an error encrypting the RA key for the SCEP server (" + ex.getMessage() + "). Check the master password is correct and the encryption key has been loaded successfully.", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encrypting the RA secret for the SCEP server");
        }
    }

    /**
     * A missing RA certificate (e.g. deleted by a user) leaves nothing to revoke. The other lookups
     * fail with 500 if their record is missing. The revocation itself never throws.
     */
    private void revokeRaCertificate(String raCertId, String userId, String raIssuerId) {

        // If cert not found, there is nothing to revoke; if user or issuer not found, throw exception
        CertManCertificate cert = certificateService.findById(raCertId).orElse(null);
        if (cert == null) {
            return;
        }
        // The user and issuer are looked up only when a certificate exists, so a server whose RA
        // cert is gone can be deleted even if they are missing.
        CertManUser user = userRepository.findById(userId)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "The SCEP configuration contains an invalid user with ID " + userId));
        CertAuthority raIssuer = issuerRepository.findById(raIssuerId)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "The SCEP configuration contains an invalid RA issuer with ID " + raIssuerId));

        revokeRaCertificate(raCertId, cert, user, raIssuer);
    }

    /**
     * Errors are logged and swallowed, so a CA that refuses the request or cannot be reached does
     * not stop deleteScepServer from removing the rest.
     */
    private void revokeRaCertificate(String raCertId, CertManCertificate cert, CertManUser user, CertAuthority raIssuer) {

        try {
            // Revoke the cert
            RevokeCertificateApi revokeRequest = new RevokeCertificateApi();
            revokeRequest.setCertId(raCertId);
            revokeRequest.setSerialNumber(cert.getSerialNumber());
            // Uses the X.509 revocation reason cessationOfOperation, passed to revokeCertAtCa
            // together with the certificate's serial number.
            revokeRequest.setReason("cessationOfOperation");
            certificateService.revokeCertAtCa(revokeRequest, raIssuer, cert, user);
        } catch (Exception e) {
            KLogger.Write("There was an error revoking the RA certificate for the SCEP server (" + e.getMessage() + ").", KLogger.LOG_LEVEL_ERROR);
        }
    }

    /**
     * Converts each PEM certificate to base64 DER, keeping the order. An empty array gives an
     * empty list, and a single certificate that cannot be encoded fails the whole chain with a
     * 500.
     */
    private static List<String> base64FromPemChain(String[] pemChain) {
        return Arrays.stream(pemChain).map(pem -> {
            try {
                X509Certificate cert = CertUtils.GetCertFromPem(pem);
                return Base64.getEncoder().encodeToString(cert.getEncoded());
            } catch (CertificateEncodingException e) {
                KLogger.Write("There was an error encoding a certificate in the chain (" + e.getMessage() + ").", KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encoding a certificate in the chain");
            }
        }).toList();
    }

    /**
     * Checks every stored config in one pass. The API token is always checked, the RA certificate
     * only when auto renew is on, and the config is saved only if something was replaced.
     */
    public void checkRaCertsAndTokens() {
        // Each config is handled inside its own try, so an exception from one server is logged,
        // not rethrown, and the pass goes on with the next.
        scepConfigRepository.findAll().forEach(config -> {
            try {
                boolean requiresSave = false;

                // Check if token is null, missing or needs renewal - if so, create a new one
                ApiToken token = config.getTokenId() == null ? null : apiTokenRepository.findById(config.getTokenId()).orElse(null);
                // A null token ID and an ID with no stored token are handled the same way, by
                // making a new token.
                if (token == null) {
                    KLogger.Write("Creating missing token for SCEP server " + config.getName(), KLogger.LOG_LEVEL_INFO);
                    getNewApiToken(config);
                    requiresSave = true;
                } else {
                    long now = System.currentTimeMillis();
                    long expiry = token.getExpiry().getTime();
                    long lifetime = expiry - token.getCreatedOn().getTime();
                    long timeLeft = expiry - now;
                    // This is the fraction of the total lifetime left, not a percentage. Example:
                    // a 30-day token with 2 days left gives 2/30 ≈ 0.067, which is at or below
                    // 0.1, so it is renewed; an expired token gives a negative value and is
                    // renewed too.
                    float percentLeft = (float)timeLeft / lifetime;

                    // If less than x% remaining, renew the token
                    if (percentLeft <= TOKEN_RENEW_PERCENT_BEFORE_EXPIRY) {
                        KLogger.Write("Renewing expiring token for SCEP server " + config.getName() + " (" + percentLeft + "% time left)", KLogger.LOG_LEVEL_INFO);
                        getNewApiToken(config);
                        requiresSave = true;
                    }
                }

                // If auto renew enabled, check RA cert
                if (config.isAutoRenew()) {

                    // Get the RA cert
                    CertManCertificate raCert = certificateRepository.findById(config.getRaCertId()).orElse(null);
                    // A missing RA record leads to a fresh request, since refreshRaCertificate
                    // renews only when the record exists.
                    if (raCert == null) {
                        KLogger.Write("No RA certificate found with stored ID, may have been deleted by user. Creating missing RA certificate for SCEP server " + config.getName(), KLogger.LOG_LEVEL_INFO);
                        refreshRaCertificate(config);
                        requiresSave = true;
                    } else {

                        // Calculate how much time left and renew if required
                        long now = System.currentTimeMillis();
                        long expiry = raCert.getValidTo().getTime();
                        long lifetime = expiry - raCert.getValidFrom().getTime();
                        long timeLeft = expiry - now;
                        float percentLeft = (float)timeLeft / lifetime;

                        // The config stores a whole percentage, which is converted here to a
                        // fraction. Example: a value of 20 with a 365-day certificate renews once
                        // about 73 days or fewer remain, while 0 renews only at or after expiry.
                        if (percentLeft <= config.getRenewPercentBeforeExpiry() / 100.0f) {
                            KLogger.Write("Renewing expiring RA certificate for SCEP server " + config.getName() + " (" + percentLeft + "% time left)", KLogger.LOG_LEVEL_INFO);
                            refreshRaCertificate(config);
                            requiresSave = true;
                        }
                    }
                }

                // If changes have been made, save the config
                if (requiresSave) {
                    // getNewApiToken and refreshRaCertificate changed config only in memory, so
                    // this save is what records the new token or RA certificate. Configs with no
                    // changes are not rewritten.
                    scepConfigRepository.save(config);
                }
            } catch (Exception e) {
                KLogger.Write("There was an error renewing SCEP server certs/tokens: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            }
        });
    }
}
