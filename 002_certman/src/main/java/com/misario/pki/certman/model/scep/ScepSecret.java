/*
 * Persists a hashed SCEP shared secret in the scepsecrets MongoDB collection with its use count
 * and timestamps. scepId is a plain string, not a mapped reference.
 */
package com.misario.pki.certman.model.scep;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "scepsecrets")
@Getter
@Setter
public class ScepSecret {
    @Id
    private String id;
    private String scepId;
    private Instant createdAt;
    private Instant lastUsedAt;
    private int timesUsed;
    private String hashedSecret;
}
