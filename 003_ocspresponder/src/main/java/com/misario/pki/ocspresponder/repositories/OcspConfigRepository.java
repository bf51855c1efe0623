/*
 * Spring Data MongoDB repository for OcspConfig documents; CertManagerService saves renewed
 * configurations through it.
 */
package com.misario.pki.ocspresponder.repositories;

import com.misario.pki.ocspresponder.model.OcspConfig;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcspConfigRepository extends MongoRepository<OcspConfig, String>
{

}
