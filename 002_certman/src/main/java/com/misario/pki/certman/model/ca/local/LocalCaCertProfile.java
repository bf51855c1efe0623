/*
 * MongoDB document in "localcaprofiles" that a local-CA issuer refers to by ID through
 * LocalCa.certProfileId. It sets the validity length and the key usage and extended key usage
 * extensions of issued certificates.
 */
package com.misario.pki.certman.model.ca.local;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A certificate profile a local-CA issuer signs with: how long its certificates live and what
 * they may be used for.
 */
@Document(collection = "localcaprofiles")
@Getter
@Setter
@NoArgsConstructor
public class LocalCaCertProfile {
    @Id
    private String id;
    private String name;
    /**
     * Certificates never outlive the CA certificate that signs them.
     */
    private int lifetimeInDays = 365;
    /**
     * Names as CertUtils.GetKeyUsageAsList gives them, e.g. "digitalSignature", "keyEncipherment".
     * None: no key usage extension.
     */
    private String[] keyUsages;
    /**
     * "serverAuth", "clientAuth", "codeSigning", "emailProtection", "timeStamping", "OCSPSigning"
     * or an OID. None: no extended key usage extension.
     */
    private String[] extendedKeyUsages;
}
