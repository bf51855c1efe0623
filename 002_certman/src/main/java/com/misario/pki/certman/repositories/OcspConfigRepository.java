/*
 * Stores OCSP configurations in MongoDB and lists those tied to one local CA id, returning an
 * empty list when none are.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ocsp.OcspConfig;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcspConfigRepository extends MongoRepository<OcspConfig, String> {

    // FIND
    List<OcspConfig> findOcspConfigByLocalCaId(String caId);


}
