/*
 * A repository for LocalCaConfig documents, with only the inherited MongoRepository methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.LocalCaConfig;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalCaConfigRepository extends MongoRepository<LocalCaConfig, String> {
}
