/*
 * Checks script name uniqueness in MongoDB.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.script.Script;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScriptRepository extends MongoRepository<Script, String> {

    // EXISTS
    boolean existsByIdNotAndName(String id, String name);
    /**
     * Checks every script, while existsByIdNotAndName above skips the given id, so re-saving
     * script a under its own name is false there but true here.
     */
    boolean existsByName(String name);
}
