/*
 * Spring Data MongoDB repository for issued certificates, with an optional lookup by the stored
 * certificate hash.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeCertificate;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface CertificatesRepository  extends MongoRepository<AcmeCertificate, String> {
    Optional<AcmeCertificate> findAcmeCertificateByCertHash(String certHash);
}
