/*
 * Looks up API token documents in MongoDB by id, name, owner username, user id or token hash,
 * returning every match as an array.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.ApiToken;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApiTokenRepository extends MongoRepository<ApiToken, String> {

    // FIND
    ApiToken[] findAllById(String id);
    ApiToken[] findAllByName(String name);
    ApiToken[] findAllByNameAndUsername(String name, String username);
    ApiToken[] findAllByUsername(String username);
    ApiToken[] findAllByUserId(String userId);
    /**
     * Matches the stored hash by equality, so a presented token must be hashed the same way before
     * this lookup.
     */
    ApiToken[] findAllByTokenHash(String tokenHash);

    /**
     * The get prefix builds a derived query like find, so this returns the same documents as
     * findAllById, as a list instead of an array.
     */
    List<ApiToken> getApiTokenById(String id);

}
