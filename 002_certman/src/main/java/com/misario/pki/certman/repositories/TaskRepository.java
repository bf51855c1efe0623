/*
 * Checks whether a task other than the given id already uses a name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.task.Task;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TaskRepository extends MongoRepository<Task, String> {

    // EXISTS
    boolean existsByIdNotAndName(String id, String name);
}
