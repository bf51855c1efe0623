/*
 * Keeps an in-memory, per-alias copy of the ACME configuration rows and answers per-alias lookups
 * from it. checkForConfigUpdates drives the refresh: loadEncryptionKey places the encryption key
 * in Crypto from the cert manager settings row, then loadSettings reads every config, decrypts its
 * auth token, adds new aliases, replaces those whose last-update epoch has grown and drops aliases
 * gone from the database. The settings and settingsLocalLastUpdate maps are keyed by the same
 * alias. Most getters call settings.get without a presence check, so asking for an alias that has
 * not been loaded ends in a NullPointerException.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.model.db.AcmeConfig;
import com.misario.pki.acme.model.db.CertManSettings;
import com.misario.pki.acme.repositories.CertManSettingsRepository;
import com.misario.pki.acme.repositories.SettingsRepository;
import com.misario.pki.acme.utils.Crypto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AcmeConfigService {
	private static String DEFAULT_WEBSITE = "https://www.vendor.example";
	private static String DEFAULT_TERMS_OF_SERVICE = "https://www.vendor.example/documents/ACME-ToS-20240701.pdf";
	private static int DEFAULT_ORDER_EXPIRY_SECONDS = 600;
	private static int DEFAULT_AUTHORIZATION_EXPIRY_SECONDS = 600;
	private static int DEFAULT_NONCE_EXPIRY_SECONDS = 300;
	private static int DEFAULT_NUM_NONCE_BYTES = 16;
	private static int DEFAULT_NUM_CHALLENGE_BYTES = 32;
	private static int DEFAULT_MIN_AUTH_SIZE = 16;

	public static int NUM_ATTEMPTS_TO_LOAD_ENC_KEY = 10;
	public static int SECS_BETWEEN_LOAD_ENC_KEY = 11;

	@Autowired
	SettingsRepository settingsRepository;

	@Autowired
	CertManSettingsRepository certManSettingsRepository;

	/**
	 * Keyed by alias; each value is the AcmeConfig as returned by the repository, with its clear
	 * auth token set during loadSettings.
	 */
	Map<String, AcmeConfig> settings = new HashMap<>();
	/**
	 * Last-update epoch seen for each alias, compared with the database value to decide whether to
	 * replace the cached config. Deletion at the end of loadSettings only touches settings, so
	 * entries here stay, and a re-added alias is treated as new because only settings is checked.
	 */
	Map<String, Long> settingsLocalLastUpdate = new HashMap<>();

	/**
	 * Unlike the other getters, an unknown alias gives null here instead of an exception.
	 */
	public String getServiceIdFromAlias(String alias) {
		String ret = null;

		if (settings.containsKey(alias)) {
			AcmeConfig acmeConfig = settings.get(alias);
			ret = acmeConfig.getId();
		}

		return ret;
	}

	public boolean getSendCertExpiryEmailReminders(String alias) {
		// A null flag from the config counts as false, so an unset column disables the reminders.
		return settings.get(alias).getSendCertExpiryEmailReminders() == null ? false : settings.get(alias).getSendCertExpiryEmailReminders();
	}

	public boolean getSendAccountDeactivatedEmails(String alias) {
		return settings.get(alias).getSendAccountDeactivatedEmails() == null ? false : settings.get(alias).getSendAccountDeactivatedEmails();
	}

	public boolean getStrictPayload(String alias) {
		return settings.get(alias).getStrictPayload() == null ? false : settings.get(alias).getStrictPayload();
	}

	public boolean getAllowHttpChallenge(String alias) {
		return settings.get(alias).getAllowHttpChallenge();
	}

	public boolean getAllowDnsChallenge(String alias) {
		return settings.get(alias).getAllowDnsChallenge();
	}

	public boolean getAllowTlsAlpnChallenge(String alias) {
		return false;
	}

	public String getBaseUrl(String alias) {
		return ensureTrailingSlash(settings.get(alias).getBaseUrl()) + "acme";
	}

	/**
	 * Null and empty both map to "", so no lone slash is added to an absent URL.
	 */
	String ensureTrailingSlash(String url) {
		if (url == null || url.isEmpty()) {
			return "";
		}
		return url.endsWith("/") ? url : url + "/";
	}

	public String getCertdogApiUrl(String alias) {
		return ensureTrailingSlash(settings.get(alias).getCertdogApiUrl());
	}

	public String getCertdogIssuerId(String alias) {
		return settings.get(alias).getCertdogIssuerId();
	}

	public String getCertdogTeamId(String alias) {
		return settings.get(alias).getCertdogTeamId();
	}

	public String getCertdogUserId(String alias) {
		return settings.get(alias).getCertdogUserId();
	}

	public String getCertdogAuthToken(String alias) {
		return settings.get(alias).getCertdogAuthToken();
	}

	public String getWebsite(String alias) {
		return settings.get(alias).getWebsite();
	}

	public String getTermsOfService(String alias) {
		return settings.get(alias).getTermsOfService();
	}

	public String[] getCaaIdentities(String alias) {
		return settings.get(alias).getCaaIdentities();
	}

	public int getNonceBytes(String alias) {
		return settings.get(alias).getNumNonceBytes();
	}

	public int getChallengeBytes(String alias) {
		return settings.get(alias).getNumChallengeBytes();
	}

	public boolean getLogProtected(String alias) {
		return settings.get(alias).getLogProtected();
	}

	public int getOrderExpirySeconds(String alias) {
		return settings.get(alias).getOrderExpirySeconds();
	}

	public int getNonceExpirySeconds(String alias) {
		return settings.get(alias).getNonceExpirySeconds();
	}

	/**
	 * Same value for every alias; the alias is not read.
	 */
	public int getMinAuthSize(String alias) {
		return DEFAULT_MIN_AUTH_SIZE;
	}

	public boolean getServiceEnabled(String alias) {
		return settings.get(alias).getServiceEnabled();
	}

	public boolean getExternalAccountBindingRequired(String alias) {
		return settings.get(alias).getExternalAccountBindingRequired();
	}

	private void setDefaults(String alias) {
	}

	/**
	 * Only reaches the database while Crypto holds no clear key, so once a key is set later calls
	 * do nothing. A missing row or empty key is just logged, and the next call tries again.
	 */
	private void loadEncryptionKey() {
		try {
			// Only load the key if it is not already held in memory
			if (Crypto.GetClearEncryptionKey() == null || Crypto.GetClearEncryptionKey().isEmpty()) {
				CertManSettings certManSettings = certManSettingsRepository.findByVersion(CertManSettings.VERSION);

				if (certManSettings != null) {
					if (certManSettings.getEncryptionKeyUnderMaster() != null && !certManSettings.getEncryptionKeyUnderMaster().isEmpty()) {
						// Ok we have a key from the database
						boolean useNewVersion = false;
						// Versions at or above version 2 tell Crypto to use the newer format for
						// unwrapping the stored key.
						if (certManSettings.getEncryptionKeyVersion() >= CertManSettings.ENCRYPTION_KEY_VERSION_2) {
							useNewVersion = true;
						}

						Crypto.SetEncryptionKeyUnderMaster(certManSettings.getEncryptionKeyUnderMaster(), useNewVersion);
						KLogger.WriteTextLog("Encryption key retrieved OK", KLogger.LOG_LEVEL_INFO);
					} else {
						KLogger.WriteTextLog("Encryption key is not yet available in the database. This key is generated by the API service. Will wait for this to be generated.", KLogger.LOG_LEVEL_INFO);
					}
				} else {
					KLogger.WriteTextLog("Encryption key is not yet available in the database. This key is generated by the API service. Will wait for this to be generated.", KLogger.LOG_LEVEL_INFO);
				}
			}
		}
		catch(Exception e) {
			// Errors are swallowed at info level so the caller always goes on to loadSettings.
			KLogger.Write("There was an error processing the encryption key. This will be retried. Error: " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
		}
	}


	/**
	 * Must run after the key is in Crypto, since each row's token is decrypted here.
	 */
	public void loadSettings() {
		// 1. Load from DB
		// 2. Check version and apply if not up to date
		List<AcmeConfig> dbSettings = settingsRepository.findAll();

		// Process settings decrypting the auth token as you go
		if (dbSettings != null && !dbSettings.isEmpty()) {
			for (AcmeConfig config : dbSettings) {
				// Process the settings as received from the database
				try {
					String encryptedToken = config.getCertdogAuthTokenEncrypted();
					// If decryption throws, the catch skips this row: an alias already cached
					// keeps its earlier config, and a new one is not added.
					config.setCertdogAuthToken(Crypto.DecryptPassword(encryptedToken));

					// Is this a new config?
					if (settings.containsKey(config.getAlias())) {
						// existing - but check any updates
						long lastUpdate = settingsLocalLastUpdate.get(config.getAlias());
						long thisUpdate = config.getLastUpdateEpoch();

						// Only a strictly larger epoch replaces the cache: cached 100 with
						// database 100 keeps the old object, while 101 replaces it. Changes saved
						// without raising the epoch are not picked up.
						if (lastUpdate < thisUpdate) {
							KLogger.Write("Updated config for alias: " + config.getAlias() + " due to an update", KLogger.LOG_LEVEL_INFO);
							settings.put(config.getAlias(), config);
							settingsLocalLastUpdate.put(config.getAlias(), thisUpdate);
						}
					} else {
						// No existing config - add in here
						KLogger.Write("Loaded new config for alias: " + config.getAlias(), KLogger.LOG_LEVEL_INFO);
						settings.put(config.getAlias(), config);
						settingsLocalLastUpdate.put(config.getAlias(), config.getLastUpdateEpoch());
					}
				} catch (Exception e) {
					KLogger.Write("There was an error processing the ACME configuration. Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
				}
			}
		}

		// Check for deleted configs
		Set<String> validNames = dbSettings.stream().map(AcmeConfig::getAlias).collect(Collectors.toSet());
		// validNames includes rows that failed to decrypt, so those aliases keep their earlier
		// entry rather than being removed. Removing through keySet deletes the whole map entry.
		settings.keySet().removeIf(alias -> {
			boolean shouldRemove = !validNames.contains(alias);
			if (shouldRemove) {
				KLogger.Write("Deleting config for alias: " + alias, KLogger.LOG_LEVEL_INFO);
			}
			return shouldRemove;
		});
	}

	/**
	 * Each call repeats the key check and a full reload, so it can be called again and again to
	 * pick up new, changed and deleted configs.
	 */
	public void checkForConfigUpdates() {
		// The key load comes first so it is in Crypto before loadSettings decrypts tokens.
		// loadEncryptionKey catches its own errors, so loadSettings always runs.
		loadEncryptionKey();

		loadSettings();
	}

}
