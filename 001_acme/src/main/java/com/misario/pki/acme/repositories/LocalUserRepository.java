/*
 * Spring Data MongoDB repository for local users, which the binding check fetches by user id.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.CertManUser;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalUserRepository extends MongoRepository<CertManUser, String> {
}
