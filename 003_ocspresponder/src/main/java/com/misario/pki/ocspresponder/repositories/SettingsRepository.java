/*
 * Spring Data MongoDB repository for CertManSettings documents, with one lookup by version.
 */
package com.misario.pki.ocspresponder.repositories;

import com.misario.pki.ocspresponder.model.CertManSettings;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SettingsRepository extends MongoRepository<CertManSettings, String>
{
    /**
     * The version field must match exactly; with no match the method returns null.
     */
    @Query("{'version' : ?0}")
    CertManSettings findByVersion(String version);
}
