/*
 * A repository for LogEntry documents, with only the inherited MongoRepository methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.logs.LogEntry;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogsRepository extends MongoRepository<LogEntry, String> {
}
