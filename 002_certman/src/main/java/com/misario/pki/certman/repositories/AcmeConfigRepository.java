/*
 * Reads ACME configuration documents from MongoDB by name, alias or id; the array methods return
 * every match, while the Optional methods expect at most one.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.acme.AcmeConfig;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AcmeConfigRepository extends MongoRepository<AcmeConfig, String> {

    // FIND
    AcmeConfig[] findAllByNameAndAlias(String name, String alias);

    AcmeConfig[] findAllByName(String name);

    AcmeConfig[] findAllByAlias(String alias);

    /**
     * Spring Data throws if more than one configuration has this name, whereas findAllByName
     * returns them all.
     */
    Optional<AcmeConfig> findByName(String name);

    Optional<AcmeConfig> findByAlias(String alias);

    @Override
    Optional<AcmeConfig> findById(String id);
}
