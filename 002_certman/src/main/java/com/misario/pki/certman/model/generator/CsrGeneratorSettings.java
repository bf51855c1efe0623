/*
 * Named key-generation settings the server uses when it makes a CSR itself; a CertificateRequest
 * points to them through csrGeneratorId.
 */
package com.misario.pki.certman.model.generator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the MongoDB collection "generators". signatureAlgorithm is RSA (keySize and
 * hashAlgorithm used), ECDSA (ellipticCurveName and hashAlgorithm used) or ML-DSA-44/65/87.
 */
@Document(collection = "generators")
@Getter
@Setter
@NoArgsConstructor
public class CsrGeneratorSettings {
    @Id
    private String id;
    private String name;
    private String signatureAlgorithm;
    private String keySize;
    private String hashAlgorithm;
    private String ellipticCurveName;
}
