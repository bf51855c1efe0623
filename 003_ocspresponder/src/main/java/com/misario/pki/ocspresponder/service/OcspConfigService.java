/*
 * Brings the in-memory OCSP servers held by OcspServers into line with the configs stored in the
 * database. Each checkForConfigUpdates pass makes sure the clear encryption key is loaded, then
 * goes through every stored config. For each one that applies to this host, it adds a server if
 * none is loaded, or replaces it when the stored lastUpdateEpoch is newer, resolving the key store
 * through getKeyStore. It then drops loaded servers whose ID no longer appears in the database and
 * marks loading as complete. Exceptions are logged, not thrown, so an exception that escapes skips
 * the completion flag for that pass.
 */
package com.misario.pki.ocspresponder.service;

import com.misario.pki.ocspresponder.logs.KLogger;
import com.misario.pki.ocspresponder.logs.TransThreadLocal;
import com.misario.pki.ocspresponder.logs.TransactionId;
import com.misario.pki.ocspresponder.model.CertManSettings;
import com.misario.pki.ocspresponder.model.KeyStoreEntry;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.repositories.KeyStoreRepository;
import com.misario.pki.ocspresponder.repositories.OcspConfigRepository;
import com.misario.pki.ocspresponder.repositories.SettingsRepository;
import com.misario.pki.ocspresponder.utils.Crypto;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcspConfigService {

    /**
     * Version key used to find the settings record that holds the encryption key.
     */
    public static String SETTINGS_VERSION = "1.0";

    @Autowired
    OcspConfigRepository ocspConfigRepo;

    @Autowired
    KeyStoreRepository keyStoreRepo;

    @Autowired
    SettingsRepository settingsRepository;


    /**
     * Meant to be called repeatedly. Each call compares the database against what OcspServers
     * already holds, so calling it again with nothing changed does no work.
     */
    public void checkForConfigUpdates() {
        // Log lines written during this pass carry a fresh transaction ID.
        TransThreadLocal.SetTransId(new TransactionId(""));

        try {
            // Runs before any server is built from a key store entry. It only does work while no
            // clear key is held yet.
            getEncryptionKey();

            List<OcspConfig> ocspConfigs = ocspConfigRepo.findAll();

            // Process config from database and either add or update / remove old
            for(OcspConfig confFromDb : ocspConfigs) {
                // A null result means no server with this config ID is loaded yet.
                OcspServer server = OcspServers.GetServer(confFromDb.getId());
                if (runOnThisServer(confFromDb)) {
                    // If the key store cannot be resolved, nothing is added and the server stays
                    // null, so the next pass tries again.
                    if (server == null) {
                        // new
                        KLogger.Write("Adding new OCSP config for OCSP server: " + confFromDb.getName(), KLogger.LOG_LEVEL_INFO);
                        KeyStoreEntry ks = getKeyStore(confFromDb);
                        if (ks != null) {
                            OcspServers.AddServer(confFromDb, ks);
                        }

                    } else {
                        // update
                        if (server.getLastUpdateEpoch() < confFromDb.getLastUpdateEpoch()) {
                            // Date from database is newer, so update
                            KLogger.Write("Updating OCSP config for OCSP server: " + confFromDb.getName() + " as the config has changed", KLogger.LOG_LEVEL_INFO);
                            // Reached only when the stored epoch is strictly greater, for example
                            // 1700 against 1650. Equal epochs leave the running server untouched.
                            // If the key store is missing, the old server keeps its previous
                            // config.
                            KeyStoreEntry ks = getKeyStore(confFromDb);
                            if (ks != null) {
                                OcspServers.UpdateServer(confFromDb, ks);
                            }
                        }
                    }
                }
            }


            // Now, find any deleted servers
            List<OcspServer> allServers = OcspServers.GetAllServers();
            // Config IDs are compared case-insensitively. Only removal from the database deletes a
            // server; a config that is still stored but no longer lists this host is still found
            // here.
            for (OcspServer s : allServers) {
                boolean found = false;
                for (OcspConfig confFromDb : ocspConfigs) {
                    if (confFromDb.getId().compareToIgnoreCase(s.getConfig().getId()) == 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Delete this one
                    KLogger.Write("Deleting OCSP config for OCSP server: " + s.getConfig().getName() + " as it was removed", KLogger.LOG_LEVEL_INFO);
                    OcspServers.DeleteServer(s.getConfig().getId());
                }
            }

            // Set at the end of every pass that reaches this point, after adds, updates and
            // deletes are applied.
            OcspServers.SetLoadingComplete();



        } catch (Exception e) {
            KLogger.Write("There was an error updating the OCSP servers configuration. " + e.getMessage(),KLogger.LOG_LEVEL_ERROR);
        }
    }


    /**
     * Null or empty hostnames mean the config applies everywhere. Otherwise String.equals gives an
     * exact, case-sensitive match, so ["ocsp1","ocsp2"] matches host "ocsp2" but not "OCSP2".
     */
    private boolean runOnThisServer(OcspConfig config) {
        if (config.getHostnames() == null || config.getHostnames().length == 0) {
            // None specified, so runs on all server (let's assume)
            return true;
        }
        return Arrays.stream(config.getHostnames()).anyMatch(OcspServers.Hostname::equals);
    }

    /**
     * Loads the key only while Crypto holds none. A settings key version at or above
     * ENCRYPTION_KEY_VERSION_2 selects the newer unwrapping mode. Failures are logged and
     * swallowed so the config pass carries on.
     */
    private void getEncryptionKey() {
        try {
            if (Crypto.GetClearEncryptionKey() == null || Crypto.GetClearEncryptionKey().isEmpty()) {
                // Clear encryption key is empty, so let's try and load it
                CertManSettings settings = settingsRepository.findByVersion(SETTINGS_VERSION);
                if (settings != null) {
                    boolean useNewVersion = false;
                    if (settings.getEncryptionKeyVersion() >= CertManSettings.ENCRYPTION_KEY_VERSION_2) {
                        useNewVersion = true;
                    }
                    Crypto.SetEncryptionKeyUnderMaster(settings.getEncryptionKeyUnderMaster(), useNewVersion);
                    KLogger.WriteTextLog("Set encryption key OK", KLogger.LOG_LEVEL_INFO);
                } else {
                    KLogger.WriteTextLog("Encryption key could not be processed as there were no settings obtained from the database", KLogger.LOG_LEVEL_INFO);
                }
            }


        } catch (Exception e) {
            KLogger.Write("There was an error processing the encryption key. " + e.getMessage(),KLogger.LOG_LEVEL_INFO);
        }
    }


    /**
     * Returns null, after logging, when the config names no key store or the named ID is not in
     * the repository. Callers treat null as "skip this config".
     */
    KeyStoreEntry getKeyStore(OcspConfig ocspConfig) {

        if (ocspConfig.getKeyStoreId() == null  || ocspConfig.getKeyStoreId().isEmpty()) {
            KLogger.Write("Unable to load OCSP Server configuration for server " + ocspConfig.getName() + ", ID: " + ocspConfig.getId() + " as the key store has not been specified",KLogger.LOG_LEVEL_ERROR);
            return null;
        }

        Optional<KeyStoreEntry> ks = keyStoreRepo.findById(ocspConfig.getKeyStoreId());
        if (ks.isEmpty()) {
            KLogger.Write("Unable to load OCSP Server configuration for server " + ocspConfig.getName() + ", ID: " + ocspConfig.getId() + " as the key store specified does not exist",KLogger.LOG_LEVEL_ERROR);
            return null;
        }
        return ks.get();
    }


    public void populateStatistics() {
    }
}
