/*
 * Spring Data MongoDB repository holding queued emails, with only the inherited CRUD operations.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.EmailToSend;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EmailQueueRepository extends MongoRepository<EmailToSend, String> {
}
