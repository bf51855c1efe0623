package com.misario.pki.ocspresponder.repositories;

import com.misario.pki.ocspresponder.model.RevokedCert;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RevokedCertsRepository extends MongoRepository<RevokedCert, String>
{
    /**
     * At or after: a revocation dated exactly at the given time is returned too.
     */
    List<RevokedCert> findAllByDateRevokedGreaterThanEqual(Date dateRevoked);

}
