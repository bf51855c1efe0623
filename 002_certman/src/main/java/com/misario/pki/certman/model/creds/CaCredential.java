/*
 * MongoDB document in "cacredentials" that an issuer connection refers to by ID, for example
 * through EjbCa.authKeyStoreCredentialId. With credentialType 2, username is not part of the
 * credential.
 */
package com.misario.pki.certman.model.creds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A credential an issuer connection uses (e.g. an EJBCA key store password). The password is
 * stored AES-encrypted.
 */
@Document(collection = "cacredentials")
@Getter
@Setter
@NoArgsConstructor
public class CaCredential {
    @Id
    private String id;
    private String name;
    private int credentialType;  // 1 user ID and password, 2 password only
    private String username;
    private String password;
}
