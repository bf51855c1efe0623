/*
 * Keeps hashed SCEP secrets in MongoDB grouped by SCEP configuration id, with checks and lookups
 * that match a configuration id and hashed secret together, and a bulk delete per configuration.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.scep.ScepSecret;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScepSecretRepository  extends MongoRepository<ScepSecret, String> {

    /**
     * Lists every secret of one SCEP configuration, or an empty list.
     */
    List<ScepSecret> findAllByScepId(String scepId);

    // EXISTS
    boolean existsByScepIdAndHashedSecret(String scepId, String hashedSecret);

    // Find
    Optional<ScepSecret> findByScepIdAndHashedSecret(String scepId, String hashedSecret);

    //DELETE
    void deleteAllByScepId(String scepId);
}
