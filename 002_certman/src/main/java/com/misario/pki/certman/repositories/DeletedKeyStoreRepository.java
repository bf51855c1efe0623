/*
 * A repository for DeletedKeyStoreEntry documents, scanned and purged by DeletedItemsExpiryService
 * through inherited methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeletedKeyStoreRepository extends MongoRepository<DeletedKeyStoreEntry, String> {
}
