/*
 * Spring Data MongoDB repository for KeyStoreEntry documents with String IDs; it has only the
 * inherited CRUD methods.
 */
package com.misario.pki.ocspresponder.repositories;

import com.misario.pki.ocspresponder.model.KeyStoreEntry;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface KeyStoreRepository extends MongoRepository<KeyStoreEntry, String>
{

}
