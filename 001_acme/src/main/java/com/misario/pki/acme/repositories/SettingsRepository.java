package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeConfig;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Only inherited CRUD for AcmeConfig documents, keyed by String id.
 */
public interface SettingsRepository  extends MongoRepository<AcmeConfig, String> {
}
