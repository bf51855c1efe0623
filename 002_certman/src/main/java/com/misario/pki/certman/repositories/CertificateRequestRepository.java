/*
 * A repository for CertificateRequest documents with only the CRUD and paging methods that
 * MongoRepository inherits.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.certs.CertificateRequest;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRequestRepository extends MongoRepository<CertificateRequest, String> {
}
