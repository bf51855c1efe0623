/*
 * Marks an API token as revoked in the revokedapitokens collection, keeping the revoked token's id
 * and hash and the time of revocation under an id of its own.
 */
package com.misario.pki.certman.model.users;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="revokedapitokens")
public class RevokedApiToken {
    @Getter
    @Setter
    @Id
    private String id;

    @Getter
    @Setter
    private String revokedTokenId;

    @Getter
    @Setter
    private Date revokeTime;

    @Getter
    @Setter
    private String tokenHash;

}
