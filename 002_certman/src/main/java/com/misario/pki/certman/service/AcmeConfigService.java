/*
 * Manages ACME service configs and the records tied to them. Each config is validated and given
 * defaults, linked to an existing or newly generated certdog team and user, and given an encrypted
 * API token that this class renews. Adding runs checkSettings, then team and user lookup or
 * creation, then createApiToken. Updating merges non-null fields onto the stored config and may
 * force a renewal through checkAndRenewAuthToken, which checkTokenExpiry also runs over all
 * configs, and every token write stamps lastUpdateEpoch. Deleting a config removes its ACME
 * accounts and, when generated, its team and user, while account status changes and External
 * Account Binding keys are served from their own repositories.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.acme.AcmeAccount;
import com.misario.pki.certman.model.acme.AcmeConfig;
import com.misario.pki.certman.model.acme.AcmeExternalAccountBindingKey;
import com.misario.pki.certman.model.acme.api.AcmeAccountApi;
import com.misario.pki.certman.model.acme.api.AcmeExternalAccountBindingKeyApi;
import com.misario.pki.certman.model.acme.api.AcmeExternalAccountBindingKeyRequest;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.AcmeAccountsRepository;
import com.misario.pki.certman.repositories.AcmeConfigRepository;
import com.misario.pki.certman.repositories.AcmeExternalAccountBindingKeyRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.PasswordUtils;

import io.swagger.v3.oas.models.OpenAPI;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class AcmeConfigService {

    /**
     * Defaults applied by checkSettings when a new config has 0 in the matching field: orders and
     * authorizations 600 seconds, nonces 300 seconds, 16 nonce bytes and 32 challenge bytes.
     */
    private static int DEFAULT_ORDER_EXPIRY_SECONDS = 600;
    private static int DEFAULT_AUTHORIZATION_EXPIRY_SECONDS = 600;
    private static int DEFAULT_NONCE_EXPIRY_SECONDS = 300;
    private static int DEFAULT_NUM_NONCE_BYTES = 16;
    private static int DEFAULT_NUM_CHALLENGE_BYTES = 32;
    private static int DEFAULT_MIN_AUTH_SIZE = 16;
    /**
     * This is 7,776,000 seconds. It is the JWT validity in createApiToken and the stored expiry,
     * and a quarter of it (1,944,000 seconds, 22.5 days) is the renewal window in
     * checkAndRenewAuthToken.
     */
    private static int TOKEN_VALIDITY_SECS = 90 * 24 * 60 * 60; // 90 days

    private static String ACCOUNT_STATUS_VALID = "valid";
    /**
     * Status strings written onto an account by changeAccountStatus through deactivateAcmeAccount
     * and revokeAcmeAccount.
     */
    private static String ACCOUNT_STATUS_DEACTIVATED = "deactivated";
    private static String ACCOUNT_STATUS_REVOKED = "revoked";

    /**
     * Anchored at both ends, so the whole alias must be one or more ASCII letters or digits:
     * "acme1" passes while "acme-1", "acme 1" and an empty alias fail.
     */
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

    @Autowired
    private AcmeConfigRepository acmeConfigRepository;

    @Autowired
    private AcmeExternalAccountBindingKeyRepository acmeExternalAccountBindingKeyRepository;

    @Autowired
    private AcmeAccountsRepository acmeAccountsRepository;

    @Autowired
    private MongoUserDetailsService userService;

    @Autowired
    TeamsRepository teamsRepository;

    @Autowired
    ApiTokenService tokenService;

    @Autowired
    JwtTokenProvider jwtTokenProvider;

    @Autowired
    private OpenAPI api;


    /**
     * Turns a missing id into a 400 response, so callers such as getNewEABKey get either a config
     * or an exception, never an empty result.
     */
    public AcmeConfig getAcmeConfig(String id) {

        Optional<AcmeConfig> currentConfigOpt = acmeConfigRepository.findById(id);
        if (currentConfigOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Service config with id " + id + " as it does not exist");
        }

        return currentConfigOpt.get();
    }

    public List<AcmeConfig> getAllAcmeConfigs() {

        return acmeConfigRepository.findAll();
    }

    /**
     * Validates the update against the stored config, merges it in and saves it, then runs
     * checkAndRenewAuthToken on the saved result. Validation depends on how the stored config got
     * its team and user: generated ones only follow an issuer change, while supplied ones require
     * both IDs and check that changed ones exist.
     */
    public AcmeConfig updateAcmeConfig(String id, AcmeConfig updatedAcmeConfig) {

        Optional<AcmeConfig> currentConfigOpt = acmeConfigRepository.findById(id);
        if (currentConfigOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Update failed. Config with id " + id + " does not exist");
        }

        // Make sure the alias to name contains no spaces
        if (updatedAcmeConfig.getAlias() != null && updatedAcmeConfig.getAlias().contains(" ")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Updating config with id " + id + " failed as the alias contains spaces. Spaces cannot be included in an alias");
        }

        AcmeConfig currentConfig = currentConfigOpt.get();

        // Set the new Issuer ID on the associated certdog team authorised CAs
        if (currentConfig.getAutoGenerateUserAndTeam()) {
            // Only a changed, non-null issuer id triggers this, and the generated team is then
            // limited to exactly that one issuer, replacing whatever CAs it listed. If the team is
            // no longer found, the issuer change is saved on the config alone.
            if(updatedAcmeConfig.getCertdogIssuerId() != null && currentConfig.getCertdogIssuerId().compareTo(updatedAcmeConfig.getCertdogIssuerId()) != 0) {
                Optional<CertManTeam> team = teamsRepository.findById(currentConfig.getCertdogTeamId());
                if (team.isPresent()) {
                    String[] authCas = {updatedAcmeConfig.getCertdogIssuerId()};
                    team.get().setAuthorisedCas(authCas);
                    teamsRepository.save(team.get());
                }
            }
        }
        else {
            // Check the user and team IDs
            String newTeamId = updatedAcmeConfig.getCertdogTeamId();
            // Both IDs must be sent on every update of a config with a supplied team and user,
            // even when unchanged; only a changed ID is looked up.
            if (newTeamId == null || newTeamId.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not update as no  value for certdogTeamId was provided.");
            }
            else if (currentConfig.getCertdogTeamId().compareTo(newTeamId) != 0) {
                teamsRepository.findById(newTeamId)
                        .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not update as no team with ID " + newTeamId + " was found"));
            }

            String newUserId = updatedAcmeConfig.getCertdogUserId();
            if (newUserId == null || newUserId.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not update as no value for certdogUserId was provided.");
            }
            else if (currentConfig.getCertdogUserId().compareTo(newUserId) != 0) {
                userService.findById(newUserId)
                        .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not update as no user with ID " + newUserId + " was found"));
                // The stored token belongs to the previous user
                updatedAcmeConfig.setRenewCertdogAuthTokenNow(true);
            }
        }

        // Null fields in the update leave the current values unchanged. The issuer comparison
        // above therefore skips a null issuer id. The numbers are primitives, so 0 (unset, as in
        // checkSettings) keeps the current value too. Whether the team and user were generated is
        // fixed when the config is added, as delete removes them when they were.
        if (updatedAcmeConfig.getOrderExpirySeconds() == 0) { updatedAcmeConfig.setOrderExpirySeconds(currentConfig.getOrderExpirySeconds()); }
        if (updatedAcmeConfig.getAuthorizationExpirySeconds() == 0) { updatedAcmeConfig.setAuthorizationExpirySeconds(currentConfig.getAuthorizationExpirySeconds()); }
        if (updatedAcmeConfig.getNonceExpirySeconds() == 0) { updatedAcmeConfig.setNonceExpirySeconds(currentConfig.getNonceExpirySeconds()); }
        if (updatedAcmeConfig.getNumNonceBytes() == 0) { updatedAcmeConfig.setNumNonceBytes(currentConfig.getNumNonceBytes()); }
        if (updatedAcmeConfig.getNumChallengeBytes() == 0) { updatedAcmeConfig.setNumChallengeBytes(currentConfig.getNumChallengeBytes()); }
        updatedAcmeConfig.setAutoGenerateUserAndTeam(null);
        // The renewal flag set above is a non-null Boolean, so this copy carries it onto the
        // stored config, and checkAndRenewAuthToken then sees it and issues a token for the new
        // user.
        DataUtils.CopyNonNullProperties(updatedAcmeConfig, currentConfig);

        // Stamped before saving; if a token is then renewed, the epoch is stamped again.
        currentConfig.setLastUpdateEpoch(System.currentTimeMillis());
        AcmeConfig newConfig = acmeConfigRepository.save(currentConfig);

        // Runs after the save, so a failed renewal throws a 422 while the merged config stays
        // stored.
        checkAndRenewAuthToken(newConfig);

        return newConfig;
    }

    /**
     * Configs are processed in repository order. A config whose token cannot be renewed is logged,
     * and the later configs are still checked.
     */
    public void checkTokenExpiry() {

        List<AcmeConfig> configs = getAllAcmeConfigs();
        for (AcmeConfig config : configs) {
            try {
                checkAndRenewAuthToken(config);
            }
            catch (ResponseStatusException e) {
                // Only the reason is logged. checkAndRenewAuthToken wraps every failure in a
                // ResponseStatusException, so this catch sees all of them and the loop always
                // reaches the next config.
                KLogger.Write(e.getReason(), KLogger.LOG_LEVEL_ERROR);
            }
        }
    }

    /**
     * Decides whether the config's token must be replaced and, if so, issues a new one for the
     * config's user and saves the config. Checks run in order and the first that holds gives the
     * logged reason: explicit renewal flag, missing token, missing expiry, then expiry inside the
     * renewal window.
     */
    private void checkAndRenewAuthToken(AcmeConfig config) {

        try {
            boolean renewToken = false;
            String renewalReason = " as the token had expired";
            String newToken = null;

            if (config.getRenewCertdogAuthTokenNow() != null && config.getRenewCertdogAuthTokenNow()) {
                renewToken = true;
                renewalReason = " as a request to renew the token was made";
            } else if (config.getCertdogAuthTokenEncrypted() == null || config.getCertdogAuthTokenEncrypted().isEmpty()) {
                renewToken = true;
                renewalReason = " as no token was present";
            } else if (config.getCertdogAuthTokenExpiry() == null) {
                renewToken = true;
                renewalReason = " as the token did not have an expiry date set";
            } else {
                Instant now = Instant.now();
                int expiryPeriod = TOKEN_VALIDITY_SECS / 4; // renew within the last quarter of the token validity
                Instant threshold = now.plus(expiryPeriod, ChronoUnit.SECONDS);
                Instant expiry = config.getCertdogAuthTokenExpiry().toInstant();

                // Example: with a window of 1,944,000 seconds (22.5 days), a token expiring in 30
                // days is kept, while one expiring in 20 days, or already expired, is renewed.
                if (expiry.isBefore(threshold) || expiry.isBefore(Instant.now())) {
                    renewToken = true;
                    renewalReason = " as the token is expiring";
                }
            }
            if (renewToken) {

                // A missing user throws a 400 here, which the catch below rewraps as a 422.
                CertManUser user = userService.findById(config.getCertdogUserId())
                        .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not renew auth token as no user with ID " + config.getCertdogUserId() + " was found"));

                // The raw JWT is only held in memory; the config stores it encrypted through
                // Crypto.EncryptPassword.
                newToken = createApiToken(user, config.getName());

                config.setCertdogAuthTokenEncrypted(Crypto.EncryptPassword(newToken));
                // The stored expiry is computed from the current time, separately from the expiry
                // embedded in the JWT, so the two can differ by the time token creation took.
                config.setCertdogAuthTokenExpiry(Date.from(Instant.now().plusSeconds(TOKEN_VALIDITY_SECS)));
                // Clearing the flag stops the next check, such as one from checkTokenExpiry, from
                // renewing again at once.
                config.setRenewCertdogAuthTokenNow(false);
                // A newer epoch makes the ACME service load the new token
                config.setLastUpdateEpoch(System.currentTimeMillis());
                acmeConfigRepository.save(config);

                KLogger.Write("Renewed auth token for ACME Service '" + config.getName() + "'" + renewalReason, KLogger.LOG_LEVEL_INFO);
            }
        }
        catch(Exception e) {
            // Every failure, including the 400 for a missing user, leaves as a 422 whose reason
            // carries the service name and the original message.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to renew auth token for ACME service " + config.getName() + " Error: " + e.getMessage());
        }
    }

    /**
     * Builds and inserts a team for a generated config, named from the service name with its
     * spaces removed plus a random suffix; for example, "My Service" gives "ACMETeam-MyService-"
     * followed by the suffix. The team may use only the single given issuer, has issue and
     * reminder emails turned off, and starts with no admin usernames or adGroups entries.
     */
    private CertManTeam createTeam(String acmeName, String issuerId) {

        String teamName = "ACMETeam-" + acmeName.replaceAll(" ", "") + "-" + DataUtils.GetRandomNumberString(4);

        CertManTeam team = new CertManTeam();
        team.setName(teamName);
        team.setDescription("Team for ACME service: " + acmeName);
        String[] authorisedCas = {issuerId};
        team.setAuthorisedCas(authorisedCas);
        team.setInternalGroup(LocalUserGroups.USER_GROUP);
        team.setDontSendEmailsOnIssue(true);
        team.setDontSendReminderEmails(true);
        team.setAdminUsernames(new String[0]);
        team.setAdGroups(new String[0]);

        return teamsRepository.insert(team);
    }

    /**
     * Inserts a user for a generated config. It gets a name built like the team's, a password from
     * PasswordUtils.GenerateRandomPassword(20), an email built from the username and membership of
     * only the given team, and its id is read from the returned object.
     */
    private CertManUser createUser(String acmeName, String teamId) {

        String userName = "ACMEUser-" + acmeName.replaceAll(" ", "") + "-" + DataUtils.GetRandomNumberString(4);

        CertManUser user = new CertManUser();
        user.setUsername(userName);
        user.setPassword(PasswordUtils.GenerateRandomPassword(20));
        user.setEmail(userName + "@example.com");
        user.setEnabled(true);
        user.setMustChangePassword(false);
        String[] teamIds = {teamId};
        user.setTeamsIds(teamIds);
        user.setGroup(LocalUserGroups.USER_GROUP);

        return userService.insert(user, false);
    }

    /**
     * Creates a JWT for the user's username, valid for TOKEN_VALIDITY_SECS. It registers the JWT
     * with ApiTokenService under a name of "ACME-", the space-free service name and a random
     * suffix, with the expiry read back from the token, and returns the raw token for the caller
     * to encrypt.
     */
    private String createApiToken(CertManUser user, String acmeName) throws Exception {

        String tokenName = "ACME-" + acmeName.replaceAll(" ", "") + "-" + DataUtils.GetRandomNumberString(4);

        String jwtToken = jwtTokenProvider.createApiToken(user.getUsername(), TOKEN_VALIDITY_SECS);
        tokenService.addToken(user, tokenName, jwtToken, jwtTokenProvider.getExpiryFromToken(jwtToken));

        return jwtToken;
    }

    /**
     * checkSettings runs before the try, so its validation failures stay 400s, while anything
     * failing after it, including a missing team or user, becomes a 422. When generating, the team
     * is made first because the user is created as its member.
     */
    public AcmeConfig addAcmeConfig(AcmeConfig acmeConfig) {

        acmeConfig = checkSettings(acmeConfig);

        try {

            CertManUser certdogUser = null;
            CertManTeam certdogTeam = null;

            if (acmeConfig.getAutoGenerateUserAndTeam()) {
                certdogTeam = createTeam(acmeConfig.getName(), acmeConfig.getCertdogIssuerId());

                certdogUser = createUser(acmeConfig.getName(), certdogTeam.getId());
            }
            else {

                String teamId = acmeConfig.getCertdogTeamId();
                if (teamId == null || teamId.isEmpty()) {
                    throw new Exception("A value for certdogTeamId must be provided. Or set autoGenerateUserAndTeam to true if you want a team to be created automatically.");
                } else {
                    certdogTeam = teamsRepository.findById(teamId)
                            .orElseThrow(() -> new Exception("No team with ID " + teamId + " was found"));
                }

                String userId = acmeConfig.getCertdogUserId();
                if (userId == null || userId.isEmpty()) {
                    throw new Exception("A value for certdogUserId must be provided. Or set autoGenerateUserAndTeam to true if you want these values created automatically.");
                } else {
                    certdogUser = userService.findById(userId)
                            .orElseThrow(() -> new Exception("No user with ID " + userId + " was found"));
                }
            }

            // Either branch leaves both objects non-null here, so the stored IDs are those of the
            // records found or created.
            acmeConfig.setCertdogTeamId(certdogTeam.getId());
            acmeConfig.setCertdogUserId(certdogUser.getId());

            String token = createApiToken(certdogUser, acmeConfig.getName());
            // The config is saved with a fresh token, so checkAndRenewAuthToken leaves it alone
            // until it enters the renewal window or a renewal is requested.
            acmeConfig.setCertdogAuthTokenExpiry(Date.from(Instant.now().plusSeconds(TOKEN_VALIDITY_SECS)));
            acmeConfig.setCertdogAuthTokenEncrypted(Crypto.EncryptPassword(token));

            acmeConfig.setRenewCertdogAuthTokenNow(false);

            acmeConfig.setLastUpdateEpoch(System.currentTimeMillis());
            return acmeConfigRepository.save(acmeConfig);
        }
        catch(Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to add ACME service " + acmeConfig.getName() + " Error: " + e.getMessage());
        }
    }

    public void deleteAcmeConfig(String id) {

        Optional<AcmeConfig> currentConfigOpt = acmeConfigRepository.findById(id);
        if (currentConfigOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Delete failed. Config with id " + id + " does not exist");
        }

        AcmeConfig currentConfig = currentConfigOpt.get();

        // The team and user are deleted only when the config records them as generated; supplied
        // ones are left in place.
        if (currentConfig.getAutoGenerateUserAndTeam()) {
            KLogger.Write("Deleting associated team (ID: " + currentConfig.getCertdogTeamId() + ") and user (ID: " +
                    currentConfig.getCertdogUserId() + ") associated with ACME service '" + currentConfig.getName() +
                    "' (ID: " + currentConfig.getId() + ") being deleted, as these were auto-generated", KLogger.LOG_LEVEL_INFO);

            teamsRepository.deleteById(currentConfig.getCertdogTeamId());
            userService.delete(currentConfig.getCertdogUserId());
        }

        // Now delete the accounts for this service
        List<AcmeAccount> accountsForThisService = acmeAccountsRepository.findAllByAcmeServiceId(id);
        // Accounts are deleted one at a time before the config itself, so a failure part way
        // leaves the config in place.
        for (AcmeAccount account : accountsForThisService) {
            acmeAccountsRepository.delete(account);
        }

        acmeConfigRepository.deleteById(id);
    }

    /**
     * Returns the service's accounts as API objects, newest createdAt first; an unknown service id
     * gives an empty list.
     */
    public List<AcmeAccountApi> getAllAccountsForService(String serviceId) {

        List<AcmeAccount> accounts = acmeAccountsRepository.findAllByAcmeServiceId(serviceId);

        List<AcmeAccountApi> apiAccounts = new ArrayList<>();
        for (AcmeAccount acmeAccount : accounts) {
            AcmeAccountApi apiAccount = new AcmeAccountApi();
            DataUtils.CopyNonNullProperties(acmeAccount, apiAccount);
            apiAccounts.add(apiAccount);
        }

        apiAccounts.sort((a1, a2) -> a2.getCreatedAt().compareTo(a1.getCreatedAt()));

        return apiAccounts;
    }

    /**
     * Sets the status of the account whose id is kid without checking its current status, so a
     * revoked account can be set to deactivated and the reverse. A missing kid gives a 400.
     */
    private AcmeAccountApi changeAccountStatus(String kid, String newStatus) {

        Optional<AcmeAccount> accountOpt = acmeAccountsRepository.findById(kid);
        if (accountOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not update the status of the Account as no account with KID " + kid + " exists");
        }

        accountOpt.get().setStatus(newStatus);
        AcmeAccount updatedAcc = acmeAccountsRepository.save(accountOpt.get());

        AcmeAccountApi updatedAccApi = new AcmeAccountApi();
        DataUtils.CopyNonNullProperties(updatedAcc, updatedAccApi);

        return updatedAccApi;
    }

    public AcmeAccountApi deactivateAcmeAccount(String kid) {
        return changeAccountStatus(kid, ACCOUNT_STATUS_DEACTIVATED);
    }

    public AcmeAccountApi revokeAcmeAccount(String kid) {
        return changeAccountStatus(kid, ACCOUNT_STATUS_REVOKED);
    }

    /**
     * Each API copy has its key set to the empty string, so listings never return the stored key
     * material.
     */
    public List<AcmeExternalAccountBindingKeyApi> getAllEABKeysForService(String serviceId) {

        List<AcmeExternalAccountBindingKey> eabKeys = acmeExternalAccountBindingKeyRepository.findAllByAcmeServiceId(serviceId);

        List<AcmeExternalAccountBindingKeyApi> apiKeys = new ArrayList<>();
        for (AcmeExternalAccountBindingKey key : eabKeys) {
            AcmeExternalAccountBindingKeyApi apiKey = new AcmeExternalAccountBindingKeyApi();
            DataUtils.CopyNonNullProperties(key, apiKey);
            apiKey.setKey("");
            apiKeys.add(apiKey);
        }

        return apiKeys;
    }

    /**
     * Same conversion as getAllEABKeysForService, across every service, with the key blanked each
     * time.
     */
    public List<AcmeExternalAccountBindingKeyApi> getAllEABKeys() {

        List<AcmeExternalAccountBindingKey> eabKeys = acmeExternalAccountBindingKeyRepository.findAll();

        List<AcmeExternalAccountBindingKeyApi> apiKeys = new ArrayList<>();
        for (AcmeExternalAccountBindingKey key : eabKeys) {
            AcmeExternalAccountBindingKeyApi apiKey = new AcmeExternalAccountBindingKeyApi();
            DataUtils.CopyNonNullProperties(key, apiKey);
            apiKey.setKey("");
            apiKeys.add(apiKey);
        }

        return apiKeys;
    }

    /**
     * Single-key form of the listings above, with the same blanking and a 400 for an unknown kid.
     */
    public AcmeExternalAccountBindingKeyApi getEABKey(String kid) {

        Optional<AcmeExternalAccountBindingKey> eabKeyOpt = acmeExternalAccountBindingKeyRepository.findById(kid);
        if (eabKeyOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "No EAB Key with KID " + kid + " exists");
        }

        AcmeExternalAccountBindingKey eabKey = eabKeyOpt.get();

        AcmeExternalAccountBindingKeyApi eabKeyApi = new AcmeExternalAccountBindingKeyApi();
        DataUtils.CopyNonNullProperties(eabKey, eabKeyApi);
        eabKeyApi.setKey("");

        return eabKeyApi;
    }

    /**
     * The existence check turns an unknown kid into a 400 before deleteById runs.
     */
    public void deleteEABKey(String kid) {

        Optional<AcmeExternalAccountBindingKey> eabKeyOpt = acmeExternalAccountBindingKeyRepository.findById(kid);
        if (eabKeyOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Could not delete EAB Key as no key with KID " + kid + " exists");
        }

        acmeExternalAccountBindingKeyRepository.deleteById(kid);
    }

    /**
     * Creates and stores a new HMAC key for an existing, enabled user on one ACME service and
     * returns its value, which no other method here returns. The user checks sit outside the try
     * and give their own 422 messages. Anything inside, including an unknown service id from
     * getAcmeConfig, is rewrapped as a 422 carrying the user ID and the cause.
     */
    public AcmeExternalAccountBindingKeyApi getNewEABKey(AcmeExternalAccountBindingKeyRequest eabRequest) {

        Optional<CertManUser> user = userService.findById(eabRequest.getUserId());
        if (user.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to create new External Account Binding key for user with ID " + eabRequest.getUserId() + " as that user does not exist.");
        }
        if (!user.get().isEnabled()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to create new External Account Binding key for user with ID " + eabRequest.getUserId() + " as that user has been disabled.");
        }

        try {
            String algorithm = "HmacSHA256";
            String jwsAlgorithm = "HS256";
            KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
            keyGen.init(256); // 256 bits
            SecretKey secretKey = keyGen.generateKey();
            // The 256-bit key is 32 bytes, stored as standard Base64 (44 characters ending in one
            // '=' pad) and then encrypted with Crypto.EncryptPassword.
            String macKeyBase64 = Base64.getEncoder().encodeToString(secretKey.getEncoded());
            String encryptedKey = Crypto.EncryptPassword(macKeyBase64);

            AcmeExternalAccountBindingKey key = new AcmeExternalAccountBindingKey();
            key.setUserId(eabRequest.getUserId());
            AcmeConfig config = this.getAcmeConfig(eabRequest.getAcmeServiceId());
            key.setAcmeServiceId(eabRequest.getAcmeServiceId());
            // The alias is copied at creation; updateAcmeConfig does not change keys already
            // stored.
            key.setAlias(config.getAlias());
            // HS256 is the JWS name for the HmacSHA256 key generated above; it is stored with the
            // key and set again on the response.
            key.setAlgorithm(jwsAlgorithm);

            Date creationDate = new Date();
            // Formatted in the JVM's default time zone, and the Date itself is stored alongside
            // the string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm.ss");
            String creationDateStr = sdf.format(creationDate);
            key.setCreationDate(creationDate);
            key.setCreationDateStr(creationDateStr);
            key.setEncryptedKey(encryptedKey);

            // Reassigned to the entity returned by save, which is what gets copied into the
            // response.
            key = acmeExternalAccountBindingKeyRepository.save(key);

            AcmeExternalAccountBindingKeyApi keyApi = new AcmeExternalAccountBindingKeyApi();
            DataUtils.CopyNonNullProperties(key, keyApi);

            // The returned HMAC key is Base64url encoded without padding
            String base64UrlEncodedMacKey = Base64.getUrlEncoder().withoutPadding().encodeToString(secretKey.getEncoded());

            // These are the same 32 bytes as stored, but as 43 Base64url characters with no
            // padding; the stored standard Base64 form is never returned.
            keyApi.setKey(base64UrlEncodedMacKey);
            keyApi.setAlgorithm(jwsAlgorithm);

            return keyApi;

        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to create new External Account Binding key for user with ID " + eabRequest.getUserId()+ ". " + e.getMessage());
        }
    }

    /**
     * Validates a new config and fills in defaults, returning the same object. Name and alias must
     * both be present and unused by any stored config, the alias must be alphanumeric, and issuer
     * ID, API URL and base URL are required. A null or false autoGenerateUserAndTeam requires user
     * and team IDs and is then stored as false.
     */
    private AcmeConfig checkSettings(AcmeConfig config) {

        if (config.getName() == null || config.getName().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A name is required.");
        }

        if (config.getAlias() == null || config.getAlias().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "An alias is required");
        }

        if (!ALPHANUMERIC_PATTERN.matcher(config.getAlias()).matches()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Alias must be formed of alphanumeric characters only");
        }

        // Uniqueness is checked against every stored config, by exact name and then by exact
        // alias.
        AcmeConfig[] configs = acmeConfigRepository.findAllByName(config.getName());
        if (configs.length > 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Config with name " + config.getName() + " already exists.");
        }

        configs = acmeConfigRepository.findAllByAlias(config.getAlias());
        if (configs.length > 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Config with alias " + config.getAlias() + " already exists.");
        }

        if (config.getCertdogIssuerId() == null || config.getCertdogIssuerId().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A certdog issuer ID is required.");
        }

        if (config.getCertdogApiUrl() == null || config.getCertdogApiUrl().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The certdog API URL is required.");
        }

        if (config.getAutoGenerateUserAndTeam() == null || !config.getAutoGenerateUserAndTeam()) {
            if (config.getCertdogUserId() == null || config.getCertdogUserId().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A user ID is required.");
            }
            if (config.getCertdogTeamId() == null || config.getCertdogTeamId().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A team ID is required.");
            }
            config.setAutoGenerateUserAndTeam(false);
        }

        if (config.getBaseUrl() == null || config.getBaseUrl().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Base URL is required.");
        }

        // DNS and HTTP challenges default to allowed, and every other unset flag defaults to
        // false, so a new service stays disabled until serviceEnabled is sent as true.
        if (config.getAllowDnsChallenge() == null) { config.setAllowDnsChallenge(true); }
        if (config.getAllowHttpChallenge() == null) { config.setAllowHttpChallenge(true); }
        if (config.getOnlyAllowSpecifiedDomains() == null) { config.setOnlyAllowSpecifiedDomains(false); }
        if (config.getLogProtected() == null) { config.setLogProtected(false); }
        if (config.getExternalAccountBindingRequired() == null) { config.setExternalAccountBindingRequired(false); }
        if (config.getServiceEnabled() == null) { config.setServiceEnabled(false); }
        if (config.getStrictPayload() == null) { config.setStrictPayload(false); }
        if (config.getSendAccountDeactivatedEmails() == null) { config.setSendAccountDeactivatedEmails(false); }
        if (config.getSendCertExpiryEmailReminders() == null) { config.setSendCertExpiryEmailReminders(false); }

        // The numeric fields are primitives, so 0 stands for unset: a config sent with
        // orderExpirySeconds 0 is stored with 600.
        if (config.getOrderExpirySeconds() == 0) { config.setOrderExpirySeconds(DEFAULT_ORDER_EXPIRY_SECONDS); }
        if (config.getAuthorizationExpirySeconds() == 0) { config.setAuthorizationExpirySeconds(DEFAULT_AUTHORIZATION_EXPIRY_SECONDS); }
        if (config.getNonceExpirySeconds() == 0) { config.setNonceExpirySeconds(DEFAULT_NONCE_EXPIRY_SECONDS); }
        if (config.getNumNonceBytes() == 0) { config.setNumNonceBytes(DEFAULT_NUM_NONCE_BYTES); }
        if (config.getNumChallengeBytes() == 0) { config.setNumChallengeBytes(DEFAULT_NUM_CHALLENGE_BYTES); }

        return config;
    }
}
