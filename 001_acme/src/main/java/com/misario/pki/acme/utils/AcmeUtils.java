/*
 * Computes the key thumbprint that identifies an account's JWK.
 */
package com.misario.pki.acme.utils;

import java.util.LinkedHashMap;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.HashUtil;
import org.jose4j.lang.JoseException;

public class AcmeUtils {

    /**
     * The RFC 7638 thumbprint (base64url SHA-256) of the JWK: jose4j keeps only the required
     * members of the key type, in lexicographic order.
     */
    public static String JwkSha256(LinkedHashMap<String, String> jwk) {
        try {
            // newJwk takes a Map<String, Object>, so the string members are copied into one; a
            // missing or unknown kty or a bad member raises JoseException.
            return JsonWebKey.Factory.newJwk(new LinkedHashMap<String, Object>(jwk))
                    .calculateBase64urlEncodedThumbprint(HashUtil.SHA_256);
        } catch (JoseException e) {
            // The checked exception is rethrown unchecked, with jose4j's message appended and the
            // cause kept.
            throw new IllegalArgumentException("Cannot compute the JWK thumbprint. " + e.getMessage(), e);
        }
    }
}
