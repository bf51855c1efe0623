/*
 * Stored ACME challenge, tied to an account by accountKid and to its authorization by
 * authorizationId. It holds the challenge type, status, token and host, the time it passed
 * validation and its validation records.
 */
package com.misario.pki.acme.model.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.pki.acme.model.DbCollections;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@Document(collection = DbCollections.ACME_CHALLENGES)
public class AcmeChallenge {
    /**
     * These strings are the challenge type names defined by the ACME standard and its TLS-ALPN
     * extension.
     */
    @JsonIgnore
    public static final String TYPE_HTTP = "http-01";

    public static final String TYPE_DNS = "dns-01";

    public static final String TYPE_TLS_ALPN = "tls-alpn-01";

    @Id
    private String id;

    private String alias;

    private String accountKid;

    private String type;

    private String status;

    private String token;

    private Date validated; // Date it was passed validation

    /**
     * An array, so one challenge can keep several validation records.
     */
    private AcmeValidationRecord[] validationRecord;

    private String host;

    private String expectedAuthorization;

    private String authorizationId;
}
