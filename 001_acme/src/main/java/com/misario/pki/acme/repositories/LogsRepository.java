/*
 * Spring Data MongoDB repository that persists log entries, with only the inherited CRUD
 * operations.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.LogEntry;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogsRepository extends MongoRepository<LogEntry, String> {
}
