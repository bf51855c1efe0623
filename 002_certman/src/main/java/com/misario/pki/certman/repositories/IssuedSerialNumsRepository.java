/*
 * A repository for IssuedSerialNumbers; the derived exists query asks whether a local CA config
 * already recorded a serial, matched here as a BigInteger, unlike the String serials in
 * RevokedCertsRepository.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.IssuedSerialNumbers;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IssuedSerialNumsRepository extends MongoRepository<IssuedSerialNumbers, String> {

    boolean existsByLocalCaConfigIdAndSerialNumber(String localCaConfigId, BigInteger serialNumber);
}
