/*
 * Gives SCEP configuration documents the standard MongoDB save, find and delete operations by
 * string id, with no custom queries.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.scep.ScepConfig;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScepConfigRepository extends MongoRepository<ScepConfig, String> {
}
