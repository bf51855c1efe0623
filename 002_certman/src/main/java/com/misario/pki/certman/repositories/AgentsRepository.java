/*
 * A Spring Data MongoDB repository for CaAgent documents keyed by a String id, with only the
 * inherited CRUD methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.agent.CaAgent;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AgentsRepository extends MongoRepository<CaAgent, String> {
}
