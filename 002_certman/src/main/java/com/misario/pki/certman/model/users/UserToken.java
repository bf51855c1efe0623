/*
 * A MongoDB document in the tokens collection, one per login session, found by its token string,
 * or by token and username, through TokensRepository.
 */
package com.misario.pki.certman.model.users;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A logged-in session: the USER JWT and its idle expiry, which slides on every use.
 */
@Document(collection = "tokens")
@Getter
@Setter
@NoArgsConstructor
public class UserToken {

    @Id
    private String id;

    private String token;

    private Date expiry;

    private String username;

    private String ipAddress;

    /**
     * Leaves id null, so MongoDB assigns it when the token is first saved.
     */
    public UserToken(String token, Date expiry, String username, String ipAddress) {
        this.token = token;
        this.expiry = expiry;
        this.username = username;
        this.ipAddress = ipAddress;
    }
}
