/*
 * Spring Data MongoDB repository for external account binding keys, which AccountService looks up
 * by id using the binding's kid.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeExternalAccountBindingKey;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExternalAccountBindingKeyRepository extends MongoRepository<AcmeExternalAccountBindingKey, String> {
}
