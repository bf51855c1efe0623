/*
 * A repository for CertManSettings documents; besides the inherited CRUD methods it has one
 * derived finder keyed on the version field.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.CertManSettings;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SettingsRepository extends MongoRepository<CertManSettings, String> {

    /**
     * Exact match on the version field; returns null when no document has that version.
     */
    CertManSettings findByVersion(String version);
}
