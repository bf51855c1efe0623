/*
 * A repository for LocalCaCertProfile documents, with only the CRUD methods that MongoRepository
 * inherits.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalCaProfilesRepository extends MongoRepository<LocalCaCertProfile, String> {
}
