/*
 * Scheduled jobs driven by Spring's scheduler, with the class lock annotation set to 60000 ms and
 * shorter lock times on the jobs that run every minute or faster. Most jobs delegate to a service.
 * The token, key-store and agent jobs instead load every record from a repository and act on each
 * one: deleting expired entries, or giving an agent its encrypted key. Jobs using cron take their
 * schedules from application properties. Jobs using fixedDelay measure the gap from the end of one
 * run to the start of the next. All collaborators are field-injected.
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
import com.misario.pki.certman.service.AcmeConfigService;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.CertExpiryCheckerService;
import com.misario.pki.certman.service.DeletedItemsExpiryService;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.service.ScepConfigService;
import com.misario.pki.certman.service.ScriptService;
import com.misario.pki.certman.service.TaskService;
import com.misario.pki.certman.service.WorkflowService;
import com.misario.pki.certman.timers.lock.EnableGlobalTaskLock;
import com.misario.pki.certman.timers.lock.GlobalTaskLock;
import com.misario.pki.certman.utils.KLogger;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/************************************
 * Timer tasks that only have to run on a single node
 */
@Component
@EnableGlobalTaskLock(lockTime = 60000)
public class GlobalAppTimerTasks
{
	@Autowired
	AgentsRepository agents;

	@Autowired
	TokensRepository tokens;

	@Autowired
	CertExpiryCheckerService certExpiryChecker;

	@Autowired
	private CertKeyStoreRepository keyStoreRepository;

	@Autowired
	private EmailService emailService;

	@Autowired
	private DeletedItemsExpiryService deletedItemsExpiryService;

	@Autowired
	private ApiTokenService apiTokenService;

	@Autowired
	private ScepConfigService scepConfigService;

	@Autowired
	private AcmeConfigService acmeConfigService;

	@Autowired
	private WorkflowService workflowService;

	@Autowired
	private ScriptService scriptService;

	@Autowired
	private TaskService taskService;

	/**
	 * Expiry reminders are sent before the workflow expiry timer runs, on the schedule set by the
	 * certexpirycheck.cron property.
	 */
	@Scheduled(cron = "${certexpirycheck.cron}")
	public void checkCertExpiry()
	{
		certExpiryChecker.sendReminders();
		workflowService.onExpiryTimer();
	}

	@Scheduled(cron = "${deleteditems.purge.cron}")
	public void purgeDeletedItems()
	{
		deletedItemsExpiryService.deleteExpiredDeletedItems();
	}

	/**
	 * Runs hourly, first 10 seconds after start-up.
	 */
	@Scheduled(fixedDelay=60 * 60 * 1000, initialDelay = 10 * 1000)
	public void cleanUpTokens()
	{
		List<UserToken> toks = tokens.findAll();

		for (UserToken t : toks)
		{
			Date expiry = t.getExpiry();
			Date now = new Date();

			// before is strict, so a token expiring at exactly this instant is kept until the next
			// run.
			if (expiry.before(now))
			{
				tokens.delete(t);
			}
		}
	}

	@Scheduled(fixedDelay=60 * 60 * 1000, initialDelay = 20 * 1000)
	public void cleanUpApiTokens()
	{
		// Errors are caught and written to the text log, and the job runs again an hour later.
		try
		{
			apiTokenService.cleanUpTokens();
		}
		catch (Exception e)
		{
			KLogger.WriteTextLog("There was an error when running the cleanUpApiTokens timer. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
		}
	}

	/**
	 * Runs every minute with a 30-second lock; expiry is checked against a fresh time for each
	 * entry.
	 */
	@Scheduled(fixedDelay=60 * 1000, initialDelay = 60 * 1000)
	@GlobalTaskLock(lockTimeMillis = 30 * 1000)
	public void cleanUpKeyStore()
	{
		List<CertKeyStoreEntry> keys = keyStoreRepository.findAll();

		for (CertKeyStoreEntry k : keys)
		{
			Date expiry = k.getExpiry();
			Date now = new Date();

			if (expiry.before(now))
			{
				keyStoreRepository.delete(k);
			}
		}
	}

	/**
	 * sendQueuedEmails runs on a new thread, so this method returns at once. The one-minute delay
	 * and the 30-second lock therefore cover only starting that thread, not the sending itself.
	 */
	@Scheduled(fixedDelay=60 * 1000, initialDelay = 60 * 1000)
	@GlobalTaskLock(lockTimeMillis = 30 * 1000)
	public void sendEmails()
	{
		// Run in a separate thread so that this doesn't block
		new Thread(() -> emailService.sendQueuedEmails()).start();
	}

	/**
	 * Runs every 10 seconds with a 5-second lock.
	 */
	@Scheduled(fixedDelay=10 * 1000, initialDelay = 10 * 1000)
	@GlobalTaskLock(lockTimeMillis = 5 * 1000)
	public void checkAgents()
	{
		List<CaAgent> allAgents = agents.findAll();

		for (CaAgent agent : allAgents)
		{
			// Agents that already hold an encrypted key are skipped, so each agent is given the
			// shared key once.
			if (agent.getEncEncryptionKey() == null || agent.getEncEncryptionKey().length() == 0)
			{
				if (agent.getAgentPublicKeyModulus() != null && agent.getAgentPublicKeyModulus().length() != 0)
				{
					try
					{
						// The shared key is encrypted with the agent's RSA public key, built from
						// its modulus and exponent. On CertManException nothing is saved, so the
						// agent is tried again on the next run.
						String encryptedKey = Crypto.EncryptDataWithPublicKey(agent.getAgentPublicKeyModulus(), agent.getAgentPublicKeyExponent(), Crypto.EncryptionKey);
						agent.setEncEncryptionKey(encryptedKey);
						agents.save(agent);
					}
					catch (CertManException e)
					{
						KLogger.Write("There was an error encrypting the encryption key with the agents public key. The agent may not be generating a correct public key.  Agent: " + agent.getFqdn(), KLogger.LOG_LEVEL_ERROR);
					}
				}
				else
				{
					KLogger.Write("Agent at " + agent.getFqdn() + " has registered but not configured a public key. There could just be a delay but if this message is seen multiple times the agent may not " +
							"be able to generate keys. This will be checked again in 60 seconds", KLogger.LOG_LEVEL_ERROR);
				}
			}
		}
	}

	/**
	 * Hourly, first run two minutes after start-up.
	 */
	@Scheduled(fixedDelay=3600 * 1000, initialDelay = 120 * 1000)
	public void checkScepServers()
	{
		scepConfigService.checkRaCertsAndTokens();
	}

	/**
	 * Every 61 seconds, first run 57 seconds after start-up.
	 */
	@Scheduled(fixedDelay=61 * 1000, initialDelay = 57 * 1000)
	public void checkAcmeTokens()
	{
		acmeConfigService.checkTokenExpiry();
	}

	@Scheduled(cron = "${scripts.cleanup.cron}")
	public void cleanUpScripts()
	{
		scriptService.cleanUpOrphanScripts();
	}

	@Scheduled(cron = "${locks.cleanup.cron}")
	public void cleanUpLocks()
	{
		taskService.cleanUpLocks();
	}

}
