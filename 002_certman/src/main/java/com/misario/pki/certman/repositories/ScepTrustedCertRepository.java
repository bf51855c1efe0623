/*
 * Keeps the trusted certificates of each SCEP configuration in MongoDB, found by configuration id,
 * fingerprint, or DN of a CA certificate.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.scep.ScepTrustedCert;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScepTrustedCertRepository extends MongoRepository<ScepTrustedCert, String> {

    /**
     * Removes every trusted certificate of the configuration in one derived delete.
     */
    void deleteAllByScepId(String scepId);

    // FIND
    List<ScepTrustedCert> findByScepId(String scepId);
    /**
     * Parameters bind by position, so fingerPrint fills the fingerprint condition despite the
     * different casing.
     */
    boolean existsByScepIdAndFingerprint(String scepId, String fingerPrint);

    // FIND
    Optional<ScepTrustedCert> findByScepIdAndCertificateDnAndIsCaIsTrue(String scepId, String certificateDn);
}
