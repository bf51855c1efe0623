/*
 * Spring Data MongoDB repository for ACME challenges, with a query returning every challenge whose
 * status string matches, possibly as an empty list.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeChallenge;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ChallengesRespository extends MongoRepository<AcmeChallenge, String> {
    List<AcmeChallenge> findAllByStatus(String status);
}
