/*
 * Stored authorization for one AcmeIdentifier, holding its status, its expiry, the id of the order
 * it belongs to and an array of challenge ids. AcmeChallenge links back through its
 * authorizationId field.
 */
package com.misario.pki.acme.model.db;

import com.misario.pki.acme.model.AcmeIdentifier;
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
@Document(collection = DbCollections.ACME_AUTHORIZATIONS)
public class AcmeAuthorization {
    @Id
    private String id;

    private String orderId;

    private AcmeIdentifier identifier;

    private String status;

    private Date expires;

    private String[] challengeIds;
}
