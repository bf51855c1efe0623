/*
 * Runs the application's recurring background jobs under Spring scheduling. Two cron-driven jobs
 * hand reminder and purge work to services. The fixed-delay jobs sweep repositories for expired
 * user tokens and key store entries, delegate API token cleanup and queued email sending,
 * regenerate CRLs, and give each registered agent an encrypted copy of the encryption key. The
 * only state the class keeps itself is the flag that makes the first CRL run differ from later
 * ones.
 */
package com.misario.pki.certman.timers;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.agent.CaAgent;
import com.misario.pki.certman.model.keys.CertKeyStoreEntry;
import com.misario.pki.certman.model.users.UserToken;
import com.misario.pki.certman.repositories.AgentsRepository;
import com.misario.pki.certman.repositories.CertKeyStoreRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.CertExpiryCheckerService;
import com.misario.pki.certman.service.DeletedItemsExpiryService;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.utils.KLogger;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AppTimerTasks {

    @Autowired
    AgentsRepository agents;

    @Autowired
    TokensRepository tokens;

    @Autowired
    CertExpiryCheckerService certExpiryChecker;

    @Autowired
    private CertKeyStoreRepository keyStoreRepository;

    @Autowired
    private LocalCertificateService localCertificateService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private DeletedItemsExpiryService deletedItemsExpiryService;

    @Autowired
    private ApiTokenService apiTokenService;

    /**
     * Set after the first CRL run, so generateCrls passes true once and false on every later run;
     * nothing resets it.
     */
    private boolean initialised = false;

    /**
     * The cron expression comes from the certexpirycheck.cron property, so the schedule is set in
     * configuration rather than here.
     */
    @Scheduled(cron = "${certexpirycheck.cron}")
    public void checkCertExpiry(){
        certExpiryChecker.sendReminders();
    }

    @Scheduled(cron = "${deleteditems.purge.cron}")
    public void purgeDeletedItems(){
        deletedItemsExpiryService.deleteExpiredDeletedItems();
    }

    /**
     * Loads every user token and deletes each one whose expiry is earlier than the moment it is
     * checked. The first sweep runs 10 seconds after startup.
     */
    @Scheduled(fixedDelay = 1000 * 60 * 60, initialDelay = 10000) // every 1 hour we check if tokens are expired.
    public void cleanUpTokens() {
        List<UserToken> toks = tokens.findAll();

        for(UserToken t : toks){
            Date expiry = t.getExpiry();
            Date now = new Date();

            if(expiry.before(now)){
                tokens.delete(t);
            }
        }
    }


    @Scheduled(fixedDelay = 1000 * 60 * 60, initialDelay = 20000) // every 1 hour we check if api tokens are expired.
    public void cleanUpApiTokens() {
        // Any exception is caught and written to the log with its message, so the method never
        // propagates a failure from the API token cleanup.
        try {
            apiTokenService.cleanUpTokens();
        } catch (Exception e) {
            KLogger.WriteTextLog("There was an error when running the cleanUpApiTokens timer. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }



    @Scheduled(fixedDelay = 1000 * 30, initialDelay = 60000) // Every 30 seconds we check if key store keys are expired.
    public void cleanUpKeyStore() {
        // Same expiry sweep as the token cleanup, applied to key store entries, starting 60
        // seconds after startup.
        List<CertKeyStoreEntry> keys = keyStoreRepository.findAll();

        for(CertKeyStoreEntry k : keys){
            Date expiry = k.getExpiry();
            Date now = new Date();

            if(expiry.before(now)){
                keyStoreRepository.delete(k);
            }
        }
    }


    @Scheduled(fixedDelay = 1000 * 10, initialDelay = 60000) // Every 10 seconds we send any emails.
    public void sendEmails() {
        // Sending runs on a new thread, so this method returns at once. Because fixedDelay counts
        // from that return, a new thread starts every 10 seconds even if an earlier send is still
        // running.
        new Thread( () -> emailService.sendQueuedEmails()).start();
    }


    @Scheduled(fixedDelay = 1000 * 60, initialDelay = 45000) // every 60 seconds we generate all CRLs
    public void generateCrls() {
        // The first run, 45 seconds after startup, calls generateCrls(true); every run after that
        // calls generateCrls(false).
        if(initialised){
            localCertificateService.generateCrls(false);
        } else {
            localCertificateService.generateCrls(true);
            initialised = true;
        }

    }


    @Scheduled(fixedDelay = 1000 * 10, initialDelay = 10000) // every 10 seconds we check if the agents require keys
    public void checkAgents() {
        List<CaAgent> allAgents = agents.findAll();

        for(CaAgent agent : allAgents){

            // Check agent encryption keys
            if(agent.getEncEncryptionKey()==null || agent.getEncEncryptionKey().length()==0){
                if(agent.getAgentPublicKeyModulus() != null && agent.getAgentPublicKeyModulus().length()!=0) {
                    try {
                        // Encrypts Crypto.EncryptionKey with the modulus and exponent the agent
                        // registered as its public key.
                        String encryptedKey = Crypto.EncryptDataWithPublicKey(agent.getAgentPublicKeyModulus(), agent.getAgentPublicKeyExponent(), Crypto.EncryptionKey);
                        agent.setEncEncryptionKey(encryptedKey);
                        // Persisting the encrypted key means the next pass skips this agent.
                        agents.save(agent);
                    } catch (CertManException e) {
                        KLogger.Write("There was an error encrypting the encryption key with the agents public key. The agent may not be generating a correct public key.  Agent: " + agent.getFqdn(), KLogger.LOG_LEVEL_ERROR);
                    }
                } else {
                    // Logged on every pass, for each agent that still has no modulus.
                    KLogger.Write("Agent at " + agent.getFqdn() + " has registered but not configured a public key. There could just be a delay but if this message is seen multiple times the agent may not be able to generate keys. This will be checked again in 60 seconds", KLogger.LOG_LEVEL_ERROR);
                }

            }



        }
    }
}
