/*
 * Revocation records for API tokens: existsByTokenHash answers ApiTokenService.isTokenRevoked, and
 * the derived delete removes every record for one token ID.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.RevokedApiToken;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RevokedApiTokenRepository extends MongoRepository<RevokedApiToken, String> {

    boolean existsByTokenHash(String tokenHash);
    void deleteByRevokedTokenId(String revokedTokenId);
}
