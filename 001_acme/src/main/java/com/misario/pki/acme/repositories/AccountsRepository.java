/*
 * Spring Data MongoDB repository for ACME accounts keyed by a String id, with optional lookups by
 * kid and by JWK hash.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeAccount;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountsRepository extends MongoRepository<AcmeAccount, String> {
    Optional<AcmeAccount> findAcmeAccountByKid(String kid);
    Optional<AcmeAccount> findAcmeAccountByJwkHash(String key);
}
