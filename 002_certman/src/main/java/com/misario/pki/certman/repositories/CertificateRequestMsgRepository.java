/*
 * A repository for CertificateRequestMsg documents with only the CRUD and paging methods that
 * MongoRepository inherits.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.agent.CertificateRequestMsg;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRequestMsgRepository extends MongoRepository<CertificateRequestMsg, String> {
}
