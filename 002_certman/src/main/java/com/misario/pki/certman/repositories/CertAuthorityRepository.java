/*
 * A repository for CertAuthority documents; findByCaName derives an exact match on caName, giving
 * an empty Optional when none exists and failing on duplicates.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.CertAuthority;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertAuthorityRepository extends MongoRepository<CertAuthority, String> {

    Optional<CertAuthority> findByCaName(String caName);
}
