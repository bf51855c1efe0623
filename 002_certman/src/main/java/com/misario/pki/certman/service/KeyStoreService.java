/*
 * Manages the key store records kept through KeyStoreRepository: it creates, reads, updates,
 * deletes and restores them, and refuses changes that would disturb a local CA using a key store.
 * Creation sets the type and runs checkDetails, then encrypts the password (and, for GOOGLEKMS,
 * the JSON credential) with Crypto before inserting. Updates encrypt only the secrets that were
 * supplied and merge them into the stored entry. A non-forced delete first copies the entry into
 * DeletedKeyStoreRepository, and restoreDeletedKeyStore later moves it back. The get methods, add
 * and restore blank the password on the objects they return, and every refusal surfaces as a
 * ResponseStatusException carrying an HTTP status.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.repositories.DeletedKeyStoreRepository;
import com.misario.pki.certman.repositories.KeyStoreRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring service bean whose repositories are field-injected, so it only works when obtained from
 * the Spring context, not built with new.
 */
@Service
public class KeyStoreService {

    @Autowired
    private KeyStoreRepository keyStoreRepository;

    /**
     * Holds the copies made by non-forced deletes; getAllDeletedKeyStores lists them and
     * restoreDeletedKeyStore moves one back.
     */
    @Autowired
    private DeletedKeyStoreRepository deletedKeyStoreRepository;

    /**
     * Local CA configs are scanned to find the CAs that reference a key store id, both before a
     * delete and before a SOFTWARE password change.
     */
    @Autowired
    private LocalCaConfigRepository caConfigRepository;


    /**
     * Delete a key store entry
     * @param id Entry Id
     */
    public void deleteById(String id, boolean force) {

        // The entry is loaded first so that a missing id gives 404 and its name is available for
        // the conflict message and the logs.
        Optional<KeyStoreEntry> existEntry = keyStoreRepository.findById(id);

        if (existEntry.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No key store with ID " + id + " exists");
        }

        // With force set, both the local CA check and the backup copy are skipped, and the entry
        // is removed outright.
        if (!force) {
            // Check local CA

            List<LocalCaConfig> allCas = caConfigRepository.findAll();

            // Throwing inside the lambda ends the loop at the first CA whose keyStoreId matches
            // the id, ignoring case, so nothing is backed up or deleted.
            allCas.forEach(ca -> {
                if ( ca.getKeyStoreId().equalsIgnoreCase(id)) {
                    throw new ResponseStatusException(HttpStatus.CONFLICT, "You cannot delete key store '" + existEntry.get().getName()
                            + "' (ID: " + existEntry.get().getId() + "). As this is in use by Local CA " + ca.getName());
                }
            });

            // save a copy to the deleted set

            try {
                DeletedKeyStoreEntry deletedKeyStore = new DeletedKeyStoreEntry();
                // Copies the same-named readable properties from the live entry onto the
                // deleted-entry bean, including the id and the password as stored, so a later
                // restore can rebuild the entry.
                PropertyUtils.copyProperties(deletedKeyStore, existEntry.get());
                deletedKeyStoreRepository.insert(deletedKeyStore);
            } catch (Exception e) {
                // Any failure while copying or inserting the backup aborts the delete, so an entry
                // is never removed without its backup.
                KLogger.Write("There was an error backing up the keystore: " + existEntry.get().getName() + " while deleting. Key store will not be deleted. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,"There was an error deleting the keystore . Check the logs for more information");
            }
        }

        KLogger.Write("Key Store '" + existEntry.get().getName() + "' was deleted", KLogger.LOG_LEVEL_INFO);
        // Only reached when the entry exists and, unless forced, is unused and backed up.
        keyStoreRepository.deleteById(id);
    }


    /**
     * Get a key store entry from its ID
     * @param id Id of the key store
     * @return KeyStoreEntry
     */
    public KeyStoreEntry getKeyStoreFromId(String id) {

        Optional<KeyStoreEntry> existEntry = keyStoreRepository.findById(id);

        if (existEntry.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No key store with ID " + id + " exists");
        }

        // Secrets are blanked only on the returned object; nothing is saved afterwards, so the
        // stored values stay intact.
        existEntry.get().setPassword("");
        existEntry.get().setGoogleKmsJsonCredentialString("");
        return existEntry.get();
    }

    /**
     * Fetch all key store entries
     * @return List of keystore
     */
    public List<KeyStoreEntry> getAllKeyStores() {
        List<KeyStoreEntry> keyStores = keyStoreRepository.findAll();

        // Clears the password and Google credential on each returned entry; an empty repository
        // simply gives an empty list.
        keyStores.forEach(e -> {
            e.setPassword("");
            e.setGoogleKmsJsonCredentialString("");
        });

        return keyStores;
    }

    /**
     * Fetch all deleted key stores
     * @return List of DeletedKeyStoreEntry
     */
    public List<DeletedKeyStoreEntry> getAllDeletedKeyStores() {

        List<DeletedKeyStoreEntry> delKeyStores = deletedKeyStoreRepository.findAll();

        // Only the password field is blanked on these copies before they are returned.
        delKeyStores.forEach(ks -> ks.setPassword(""));

        return delKeyStores;
    }


    /**
     * Restore a deleted key store back to the main list
     * @param id Id of the deleted key store
     * @return The restored KeyStoreEntry
     */
    public KeyStoreEntry restoreDeletedKeyStore(@PathVariable("id") String id) {

        Optional<DeletedKeyStoreEntry> delKeyStoreOpt = deletedKeyStoreRepository.findById(id);

        if (delKeyStoreOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain the deleted key store with ID " + id);
        }

        // The restored entry keeps the id copied from the deleted copy, so the insert into the
        // main repository recreates it under its old id.
        try {
            KeyStoreEntry restoredKeyStore = new KeyStoreEntry();
            PropertyUtils.copyProperties(restoredKeyStore, delKeyStoreOpt.get());

            restoredKeyStore = keyStoreRepository.insert(restoredKeyStore);
            // The deleted copy is removed only after the insert has succeeded; if the insert
            // throws, the copy stays in the deleted set.
            deletedKeyStoreRepository.deleteById(id);

            restoredKeyStore.setPassword("");
            KLogger.Write("Deleted Key Store '" + restoredKeyStore.getName() + "' was restored", KLogger.LOG_LEVEL_INFO);

            return restoredKeyStore;
        } catch (Exception e) {
            KLogger.Write("There was an error restoring the key store from the deleted key store: " + delKeyStoreOpt.get().getName() + " " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error restoring the deleted key store. Check the logs for more information");
        }

    }

    /**
     * Create a new keystore of the given type
     * @param entry KeyStoreEntry
     * @return Saved keystore
     */
    public KeyStoreEntry addNewKeyStore(KeyStoreEntry entry, String keyStoreType) {
        // The type must be set before checkDetails, because that method chooses its per-type
        // checks from entry.getKeyStoreType().
        entry.setKeyStoreType(keyStoreType);

        // This may replace an empty GOOGLEKMS password with a placeholder, so the encryption below
        // always receives a non-empty ASCII value.
        checkDetails(entry);

        // Encrypt Password and continue
        try {
            entry.setPassword(Crypto.EncryptPassword(entry.getPassword()));

            // The Google credential is encrypted only for GOOGLEKMS; for other types it is stored
            // as given.
            if (keyStoreType.equalsIgnoreCase("GOOGLEKMS")) {
                entry.setGoogleKmsJsonCredentialString(Crypto.EncryptPassword(entry.getGoogleKmsJsonCredentialString()));
            }
        } catch (Exception e) {
            KLogger.Write("Failed to encrypt the " + keyStoreType + " KeyStore Password: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            // Encryption failures are logged with their message but reported to the caller with an
            // empty reason.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "");
        }

        KeyStoreEntry addedEntry = keyStoreRepository.insert(entry);
        // Blanked after the insert, so the encrypted password is saved but not handed back.
        addedEntry.setPassword("");

        KLogger.Write( keyStoreType + " Key Store '" + entry.getName() + "' was added", KLogger.LOG_LEVEL_INFO);
        return addedEntry;
    }

    /**
     * Update a keystore
     * @param updatedDetails New Details
     * @return Updated keystore
     */
    public KeyStoreEntry updateKeyStore(String id, KeyStoreEntry updatedDetails, String keyStoreType) {

        Optional<KeyStoreEntry> currentEntryOpt = keyStoreRepository.findById(id);

        if (currentEntryOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Update failed as there is no key store with ID " + id);
        }

        KeyStoreEntry currentEntry = currentEntryOpt.get();

        // The update path is typed: updating, for example, a PKCS11 entry through the SOFTWARE
        // path gives 422. The match ignores case.
        if (!currentEntry.getKeyStoreType().equalsIgnoreCase(keyStoreType)) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The key store with ID " + id + " is of type: " + currentEntry.getKeyStoreType());
        }

        try {
            // A null or empty password means that no password change was asked for, so neither the
            // ASCII check nor the encryption runs.
            if (updatedDetails.getPassword() != null && !updatedDetails.getPassword().isEmpty()) {
                if (!DataUtils.StringIsASCII(updatedDetails.getPassword())) {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "New password is not ASCII. See https://docs.example/ascii-characters.html");
                }

                // Check if we're a local CA keystore that should be offline
                if (keyStoreType.equals("SOFTWARE")) {

                    // A SOFTWARE key store password cannot change while any online local CA uses
                    // this key store. The type and id comparisons here are case-sensitive.
                    List<LocalCaConfig> localCas = caConfigRepository.findAll();

                    for (LocalCaConfig ca : localCas) {
                        if (ca.getKeyStoreId().equals(id) && ca.getOnline()) {
                            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to change the password for Key Store with ID: " + id + " as this key store is used by Local CA: " + ca.getName());
                        }
                    }

                }

                updatedDetails.setPassword(Crypto.EncryptPassword(updatedDetails.getPassword()));
            }

            // The credential is re-encrypted only for a GOOGLEKMS entry and only when a non-empty
            // new value is sent.
            if (currentEntry.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")
                && updatedDetails.getGoogleKmsJsonCredentialString() != null && !updatedDetails.getGoogleKmsJsonCredentialString().isEmpty()) {
                updatedDetails.setGoogleKmsJsonCredentialString(Crypto.EncryptPassword(updatedDetails.getGoogleKmsJsonCredentialString()));
            }
        }
        catch (ResponseStatusException e) {
            // Caught before the generic handler so the validation statuses above reach the caller
            // unchanged instead of becoming the generic 422.
            throw new ResponseStatusException(e.getStatusCode(), e.getReason());
        }
        catch (Exception e) {
            KLogger.Write("Failed to encrypt the " + keyStoreType + " KeyStore Password: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error updating the key store. Check the logs for more details");
        }

        // Merges the request into the loaded entry, so the save below writes over the existing
        // record under its current id.
        DataUtils.CopyNonNullProperties(updatedDetails, currentEntry);

        // The saved entry is returned without its password being blanked.
        return keyStoreRepository.save(currentEntry);
    }

    /**
     * Check the entry object to see if the properties are filled in correctly
     * @param entry KeyStoreEntry
     */
    private void checkDetails(KeyStoreEntry entry) {

        // Checks run in order and stop at the first failure: name, name uniqueness, password,
        // ASCII, then the fields of each type.
        if (entry.getName() == null || entry.getName().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A name must be provided");
        }

        // Names must be unique across all key stores; any existing match gives 409.
        Optional<KeyStoreEntry> existEntry = keyStoreRepository.findKeyStoreEntryByName(entry.getName());

        if (existEntry.isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "A key store with name '" + entry.getName() + "' already exists. Please choose an alternative name");
        }

        if (entry.getPassword() == null || entry.getPassword().isEmpty()) {

            // GoogleKmsKeyStore doesn't have a password
            if (entry.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
                // GOOGLEKMS has no password of its own, so a fixed placeholder fills the field and
                // the later checks and encryption work unchanged.
                entry.setPassword("password");
            }
            else {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A password must be provided");
            }
        }

        // Runs on the placeholder too; for the other types it checks the password the caller
        // supplied.
        if (!DataUtils.StringIsASCII(entry.getPassword())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Password is not ASCII. See https://docs.example/ascii-characters.html");
        }

        // Check PKCS11
        if (entry.getKeyStoreType().equalsIgnoreCase("PKCS11")) {
            // if we've selected PKCS11, we need to select a pkcs11 library
            if (entry.getPkcs11Library() == null || entry.getPkcs11Library().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "pkcs11Library must be provided for a PKCS11 key store");
            }

            // Check that the library file exists on this server
            File f = new File(entry.getPkcs11Library());
            // The library path is resolved on the filesystem of the server running this code, so a
            // path valid only on a client fails here.
            if (!f.exists()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "pkcs11Library references a location that does not exist. pkcs11Library must reference a library file on the API server");
            }
        }

        // Check Azure Key Vault
        if (entry.getKeyStoreType().equalsIgnoreCase("AZUREKEYVAULT")) {

            // All three Azure Key Vault identifiers must be non-empty; the first missing one is
            // named in the 400 response.
            if (entry.getAzureKeyVaultClientId() == null || entry.getAzureKeyVaultClientId().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "azureKeyVaultClientId must be provided for a Key Vault key store");
            }

            if (entry.getAzureKeyVaultName() == null || entry.getAzureKeyVaultName().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "azureKeyVaultName must be provided for a Key Vault key store");
            }

            if (entry.getAzureKeyVaultTenantId() == null || entry.getAzureKeyVaultTenantId().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "azureKeyVaultTenantId must be provided for a Key Vault key store");
            }
        }

        // Check Google KMS
        if (entry.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {

            // Each of the five Google KMS fields must be non-empty; a credential supplied here is
            // encrypted afterwards by addNewKeyStore.
            if (entry.getGoogleKmsKeyRing() == null || entry.getGoogleKmsKeyRing().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsKeyRing must be provided for a Google KMS key store");
            }

            if (entry.getGoogleKmsJsonCredentialString() == null || entry.getGoogleKmsJsonCredentialString().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsJsonCredentialString must be provided for a Google KMS key store");
            }

            if (entry.getGoogleKmsLocation() == null || entry.getGoogleKmsLocation().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsLocation must be provided for a Google KMS key store");
            }

            if (entry.getGoogleKmsProject() == null || entry.getGoogleKmsProject().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsProject must be provided for a Google KMS key store");
            }

            if (entry.getGoogleKmsProtectionLevel() == null || entry.getGoogleKmsProtectionLevel().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "getGoogleKmsProtectionLevel must be provided for a Google KMS key store ('HSM' or 'SOFTWARE')");
            }
        }
    }
}
