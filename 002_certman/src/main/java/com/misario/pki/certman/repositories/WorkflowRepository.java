/*
 * Checks workflow name uniqueness in MongoDB.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.workflows.Workflow;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WorkflowRepository extends MongoRepository<Workflow, String> {

    // EXISTS
    boolean existsByIdNotAndName(String id, String name);
    /**
     * Unlike existsByIdNotAndName, also counts the workflow being edited.
     */
    boolean existsByName(String name);
}
