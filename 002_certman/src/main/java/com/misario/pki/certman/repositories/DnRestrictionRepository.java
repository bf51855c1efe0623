/*
 * A repository for DnRestriction documents, read by id in DnRestrictionsService.getDnRestriction.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.rules.DnRestriction;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DnRestrictionRepository extends MongoRepository<DnRestriction, String> {
}
