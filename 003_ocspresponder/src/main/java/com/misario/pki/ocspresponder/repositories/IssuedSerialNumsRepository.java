/*
 * MongoDB repository for issued serial number records, looked up by local CA configuration ID and
 * serial number.
 */
package com.misario.pki.ocspresponder.repositories;

import com.misario.pki.ocspresponder.model.IssuedSerialNumbers;

import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface IssuedSerialNumsRepository  extends MongoRepository<IssuedSerialNumbers, String>
{
    Optional<IssuedSerialNumbers> findByLocalCaConfigIdAndSerialNumber(String localCaConfigId, BigInteger serialNumber);

    /**
     * Passing the last ObjectId already loaded returns only records with larger IDs, in ID order.
     */
    List<IssuedSerialNumbers> findAllByIdGreaterThanOrderById(ObjectId id);
}
