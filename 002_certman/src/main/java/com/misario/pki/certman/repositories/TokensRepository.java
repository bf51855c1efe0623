/*
 * Stores session tokens as UserToken documents: lookups by token string alone or with a username,
 * and derived deletes of one token or of every token a username holds.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.UserToken;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TokensRepository extends MongoRepository<UserToken, String> {

    Optional<UserToken> findByToken(String token);
    Optional<UserToken> findByTokenAndUsername(String token, String username);

    void deleteByToken(String token);
    /**
     * Spring Data ignores the word between delete and By, so this removes all tokens whose
     * username matches.
     */
    void deleteUserTokenByUsername(String username);
}
