/*
 * Spring Data MongoDB repository for LogEntry documents; it has only the inherited CRUD methods.
 */
package com.misario.pki.ocspresponder.repositories;

import com.misario.pki.ocspresponder.model.LogEntry;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogsRepository extends MongoRepository<LogEntry, String>
{

}
