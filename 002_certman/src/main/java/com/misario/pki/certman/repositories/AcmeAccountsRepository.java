/*
 * Stores ACME account documents in MongoDB under string ids, with one derived query that lists the
 * accounts belonging to one ACME service.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.acme.AcmeAccount;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AcmeAccountsRepository extends MongoRepository<AcmeAccount, String> {

    // FIND
    List<AcmeAccount> findAllByAcmeServiceId(String acmeServiceId);
}
