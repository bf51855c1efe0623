/*
 * A repository for KeyStoreEntry documents; the derived finder matches a key store by exact name
 * and is empty when there is none.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.keystore.KeyStoreEntry;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface KeyStoreRepository extends MongoRepository<KeyStoreEntry, String> {

    Optional<KeyStoreEntry> findKeyStoreEntryByName(String name);
}
