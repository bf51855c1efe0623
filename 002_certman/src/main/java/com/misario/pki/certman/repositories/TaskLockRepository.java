/*
 * Reads and updates task lock documents in MongoDB by key, with an update that acts as a
 * compare-and-set on lastExecuted.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.lock.TaskLock;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Update;

public interface TaskLockRepository extends MongoRepository<TaskLock, String> {

    Optional<TaskLock> findByKey(String key);

    /**
     * Filters on key = ?0 and lastExecuted = ?1, and returns the modified count, so 0 means
     * another writer changed lastExecuted first or no key matched.
     */
    @Update("{ $set: { 'lastExecuted': ?2, 'doNotExecuteBefore': ?3 } }")
    long findAndUpdateLastExecutedAndDoNotExecuteBeforeByKeyAndLastExecuted(String key, Instant currentlyExecuted, Instant newLastExecuted, Instant newDoNotExecuteBefore);
}
