/*
 * Spring Data MongoDB repository for settings documents, adding one lookup that matches the
 * version field through an explicit query.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.CertManSettings;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CertManSettingsRepository  extends MongoRepository<CertManSettings, String> {
    /**
     * Returns null when no document has that version; more than one match makes Spring Data throw.
     */
    @SuppressWarnings("SpringDataMethodInconsistencyInspection")
    @Query("{'version' : ?0}")
    CertManSettings findByVersion(String version);
}
