/*
 * Turns a JWK member map into a java.security PublicKey through jose4j; failures stay the checked
 * JoseException.
 */
package com.misario.pki.acme.utils;

import java.security.PublicKey;
import java.util.Map;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

public class JoseUtils {

    /**
     * Builds the public key of an RSA or EC JWK given as its members.
     */
    public static PublicKey jwkToPublicKey(Map<String, Object> jwk) throws JoseException {
        return PublicJsonWebKey.Factory.newPublicJwk(jwk).getPublicKey();
    }
}
