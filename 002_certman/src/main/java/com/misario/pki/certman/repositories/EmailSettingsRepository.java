/*
 * A repository for EmailSettings documents, using only the inherited MongoRepository CRUD methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.email.EmailSettings;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EmailSettingsRepository extends MongoRepository<EmailSettings, String> {
}
