/*
 * Stores saved certificate searches in MongoDB and finds them per user, by name across all users,
 * or by name within one user.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.certs.SavedCertificateSearch;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertSearchRepository extends MongoRepository<SavedCertificateSearch, String> {

    // FIND
    List<SavedCertificateSearch> findAllByUserName(String userName);
    /**
     * Searches names across all users; Spring Data throws if more than one saved search has this
     * name, while findAllByNameAndUserName scopes the name to one user.
     */
    Optional<SavedCertificateSearch> findByName(String name);
    List<SavedCertificateSearch> findAllByNameAndUserName(String name, String userName);

    // EXISTS
    boolean existsByName(String name);
}
