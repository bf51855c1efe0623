/*
 * Purges deleted key-store entries once their restore window has passed, by scanning every
 * DeletedKeyStoreEntry and comparing its deletion time with a cut-off.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.repositories.DeletedKeyStoreRepository;
import com.misario.pki.certman.utils.KLogger;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Deleted items are kept for restoring for DELETED_ITEMS_KEPT_DAYS after their deletion, then
 * purged.
 */
@Service
public class DeletedItemsExpiryService {

    static final int DELETED_ITEMS_KEPT_DAYS = 30;

    @Autowired
    DeletedKeyStoreRepository deletedKeyStoreRepository;

    public void deleteExpiredDeletedItems() {
        // Example: on a run on day 40 the cut-off is day 10, so an entry deleted on day 9 is
        // purged and one deleted on day 11 is kept.
        Date cutOff = Date.from(Instant.now().minus(DELETED_ITEMS_KEPT_DAYS, ChronoUnit.DAYS));
        for (DeletedKeyStoreEntry entry : deletedKeyStoreRepository.findAll()) {
            // An entry with no deletion time cannot be dated, so it is purged at once.
            if (entry.getDeletedTime() == null || entry.getDeletedTime().before(cutOff)) {
                deletedKeyStoreRepository.delete(entry);
                KLogger.Write("Deleted key store '" + entry.getName() + "' was purged", KLogger.LOG_LEVEL_INFO);
            }
        }
    }
}
