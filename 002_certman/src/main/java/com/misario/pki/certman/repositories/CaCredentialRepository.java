/*
 * A repository for CaCredential documents; findByName is a derived exact-match query that is empty
 * when nothing matches and fails when several do.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.creds.CaCredential;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CaCredentialRepository extends MongoRepository<CaCredential, String> {

    Optional<CaCredential> findByName(String name);
}
