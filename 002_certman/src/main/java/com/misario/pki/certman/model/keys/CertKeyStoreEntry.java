/*
 * MongoDB document in "certkeystores" that links one stored PKCS#12 to its certificate by certId;
 * expiry marks when the entry is due to be removed.
 */
package com.misario.pki.certman.model.keys;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The PKCS#12 of a certificate whose key the server made, kept until expiry (the private key
 * retention period). The P12 password is stored AES-encrypted under the system key.
 */
@Document(collection = "certkeystores")
@Getter
@Setter
@NoArgsConstructor
public class CertKeyStoreEntry {
    @Id
    private String id;
    private String certId;
    private String p12Data;
    private Date expiry;
    private String encryptedPassword;
}
