/*
 * Revoked-certificate records per local CA config: one finder lists all of a config's records, and
 * the other tests for one serial, held here as a String.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.RevokedCert;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RevokedCertsRepository extends MongoRepository<RevokedCert, String> {

    List<RevokedCert> findByLocalCaConfigId(String localCaConfigId);

    boolean existsByLocalCaConfigIdAndSerialNumber(String localCaConfigId, String serialNumber);
}
