/*
 * MongoDB document in the "caagents" collection for one registered CA agent. It holds the agent's
 * fqdn, its RSA public key as Base64 modulus and exponent, and encEncryptionKey, the system key
 * encrypted for that agent.
 */
package com.misario.pki.certman.model.agent;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A CA agent that registered itself with its RSA public key (Base64 modulus and exponent). The
 * system encryption key is sent back to it encrypted under that key.
 */
@Document(collection = "caagents")
@Getter
@Setter
@NoArgsConstructor
public class CaAgent {
    @Id
    private String id;
    private String fqdn;
    private String agentPublicKeyModulus;
    private String agentPublicKeyExponent;
    private String encEncryptionKey;
}
