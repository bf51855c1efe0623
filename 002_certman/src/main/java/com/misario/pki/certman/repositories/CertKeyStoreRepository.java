/*
 * A repository for CertKeyStoreEntry documents; the derived finder matches the certId field
 * exactly and is empty when no entry holds that certificate ID.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.keys.CertKeyStoreEntry;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertKeyStoreRepository extends MongoRepository<CertKeyStoreEntry, String> {

    Optional<CertKeyStoreEntry> findCertKeyStoreEntryByCertId(String certId);
}
