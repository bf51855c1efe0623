/*
 * Maps a trusted certificate record to the MongoDB collection sceptrustedcerts, with Lombok
 * generating accessors for every field.
 */
package com.misario.pki.certman.model.scep;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "sceptrustedcerts")
@Getter
@Setter
public class ScepTrustedCert {
    @Id
    private String id;
    private String scepId;
    private String certificate;
    private String certificateDn;
    /**
     * Lombok strips the is prefix here, giving isCa() and setCa().
     */
    private boolean isCa;
    private String keyIdentifier;
    private String fingerprint;
}
