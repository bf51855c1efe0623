/*
 * Records an issued API token in the apitokens collection: its name, its creation and expiry times
 * both as Date and as string, the owning user's name and id, and a hash of the token value. The
 * token field sits beside these to carry the plain value.
 */
package com.misario.pki.certman.model.users;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import net.minidev.json.annotate.JsonIgnore;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="apitokens")
public class ApiToken {
    @Getter
    @Setter
    @Id
    private String id;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private Date createdOn;

    @Getter
    @Setter
    private String createdOnStr;

    @Getter
    @Setter
    private Date expiry;

    @Getter
    @Setter
    private String expiryStr;

    @Getter
    @Setter
    private String username;

    @Getter
    @Setter
    private String userId;

    @Getter
    @Setter
    private String tokenHash;

    public ApiToken() {
    }

    /**
     * Copies every field except id and token, so the copy carries no id; the Date objects are
     * shared with the source, not cloned.
     */
    public ApiToken(ApiToken apiToken) {
        this.name = apiToken.getName();
        this.createdOn = apiToken.getCreatedOn();
        this.createdOnStr = apiToken.getCreatedOnStr();
        this.expiry = apiToken.getExpiry();
        this.expiryStr = apiToken.getExpiryStr();
        this.username = apiToken.getUsername();
        this.userId = apiToken.getUserId();
        this.tokenHash = apiToken.getTokenHash();
    }

    @JsonIgnore
    @Getter
    @Setter
    String token;
}
