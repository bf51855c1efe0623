/*
 * Stored ACME account, kept in the accounts collection under its kid, with the account's public
 * key flattened into separate string fields. setJwk copies the key members out of a parsed JWK and
 * records a hash of it. getJwkHashMap rebuilds a key map from whichever of those fields are set.
 * Both carry @JsonIgnore so Jackson does not treat them as properties.
 */
package com.misario.pki.acme.model.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.pki.acme.model.DbCollections;
import com.misario.pki.acme.utils.JSON;
import com.misario.pki.acme.utils.JsonUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@Document(collection = DbCollections.ACME_ACCOUNTS)
public class AcmeAccount {
    @Id
    private String kid;

    private String alias;

    private String acmeServiceId;

    private String status;

    private String[] contact;

    private boolean termsOfServiceAgreed;

    private String orders;

    private Date createdAt;

    private String createdAtStr;

    private String initialIp;

    private String alg;

    private String kty;

    private String n;

    private String e;

    private String x;

    private String y;

    private String crv;

    private String jwkHash;

    boolean eabValidated;

    @JsonIgnore
    public void setJwk(JSON jwk) throws NoSuchAlgorithmException {
        // All six members are read whatever the key type, so an RSA key and an EC key go through
        // the same path.
        kty = jwk.get("kty").asString();
        n = jwk.get("n").asString();
        e = jwk.get("e").asString();
        x = jwk.get("x").asString();
        y = jwk.get("y").asString();
        crv = jwk.get("crv").asString();

        // The hash is taken from the full JWK passed in, not from the fields stored above.
        jwkHash = JsonUtils.GetJwkHash(jwk);
    }

    private void putIfPresent(LinkedHashMap<String, String> jwk, String key, String value) {
        // Null and empty values are both skipped, so members a key type lacks never appear as
        // empty strings.
        if (value != null && !value.isEmpty()) {
            jwk.put(key, value);
        }
    }

    @JsonIgnore
    public LinkedHashMap<String, String> getJwkHashMap() {
        // LinkedHashMap keeps the order kty, n, e, x, y, crv; an RSA account with only kty, n and
        // e set yields a map of those three entries in that order.
        LinkedHashMap<String, String> jwk = new LinkedHashMap<>();
        putIfPresent(jwk, "kty", kty);
        putIfPresent(jwk, "n", n);
        putIfPresent(jwk, "e", e);
        putIfPresent(jwk, "x", x);
        putIfPresent(jwk, "y", y);
        putIfPresent(jwk, "crv", crv);
        return jwk;
    }
}
