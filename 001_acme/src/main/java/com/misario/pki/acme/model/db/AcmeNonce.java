/*
 * Persists nonces in acmenonces with creation and expiry dates and an alias, keeping the nonce
 * value apart from the document id.
 */
package com.misario.pki.acme.model.db;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "acmenonces")
@Getter
@Setter
@NoArgsConstructor
public class AcmeNonce {
    @Id
    private String id;
    String nonce;
    String alias;
    Date createdAt;
    Date expires;
}
