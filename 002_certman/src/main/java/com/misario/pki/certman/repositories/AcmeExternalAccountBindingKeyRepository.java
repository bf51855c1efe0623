/*
 * Stores ACME external account binding keys in MongoDB and lists them either by alias or by the
 * ACME service they belong to.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.acme.AcmeExternalAccountBindingKey;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AcmeExternalAccountBindingKeyRepository extends MongoRepository<AcmeExternalAccountBindingKey, String> {

    // FIND
    List<AcmeExternalAccountBindingKey> findAllByAlias(String alias);
    /**
     * Spring Data returns an empty list, not null, when no key has this service id.
     */
    List<AcmeExternalAccountBindingKey> findAllByAcmeServiceId(String acmeServiceId);

}
