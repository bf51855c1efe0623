/*
 * Spring Data MongoDB repository for ACME nonces: lookup and deletion by nonce value, and a query
 * listing nonces whose expiry precedes a given date.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeNonce;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NonceRepository extends MongoRepository<AcmeNonce, String> {
    Optional<AcmeNonce> findAcmeNonceByNonce(String nonce);
    void deleteAcmeNonceByNonce(String nonce);
    List<AcmeNonce> findNonceByExpiresBefore(Date date);
}
