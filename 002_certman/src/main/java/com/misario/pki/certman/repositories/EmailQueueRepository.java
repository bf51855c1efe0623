/*
 * A repository holding EmailToSend documents, using only the inherited MongoRepository methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.email.EmailToSend;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EmailQueueRepository extends MongoRepository<EmailToSend, String> {
}
