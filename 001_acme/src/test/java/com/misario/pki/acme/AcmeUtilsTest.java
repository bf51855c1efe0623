/*
 * Checks that AcmeUtils.JwkSha256 computes the JWK thumbprint. The input map keeps insertion order
 * and carries an extra member, so the test passes only if the method drops non-required members
 * and sorts the remaining ones before hashing.
 */
package com.misario.pki.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.misario.pki.acme.utils.AcmeUtils;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class AcmeUtilsTest {

    @Test
    void jwkSha256IsTheRfc7638Thumbprint() {
        // RFC 7638 section 3.1, given in the account's member order and with a non-required member
        LinkedHashMap<String, String> jwk = new LinkedHashMap<>();
        jwk.put("kty", "RSA");
        jwk.put("n", "0vx7agoebGcQSuuPiLJXZptN9nndrQmbXEps2aiAFbWhM78LhWx4cbbfAAtVT86zwu1RK7aPFFxuhDR1L6tSoc_BJECPebWKRXjBZCiFV4n3oknjhMstn64tZ_2W-5JsGY4Hc5n9yBXArwl93lqt7_RN5w6Cf0h4QyQ5v-65YGjQR0_FDW2QvzqY368QQMicAtaSqzs8KJZgnYb9c7d0zgdAZHzu6qMQvRL5hajrn1n91CbOpbISD08qNLyrdkt-bFTWhAI4vMQFh6WeZu0fM4lFd2NcRwr3XPksINHaQ-G_xBniIqbw0Ls1jF44-csFCur-kEgU8awapJzKnqDKgw");
        jwk.put("e", "AQAB");
        // alg is not a required RSA member, so hashing it would change the thumbprint.
        jwk.put("alg", "RS256");
        assertEquals("NzbLsXh8uDCcd-6MNwXF4W_7noWXFZAfHkxZsRGC9Xs", AcmeUtils.JwkSha256(jwk));
    }
}
