/*
 * Spring Data MongoDB repository for stored ACME authorizations, offering only the inherited CRUD
 * operations keyed by String id.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeAuthorization;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AuthorizationsRepository extends MongoRepository<AcmeAuthorization, String> {
}
