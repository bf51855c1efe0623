/*
 * Holds a JCA public key with a KObject for the private key, which for HSM and cloud keys is only
 * the key's name.
 */
package com.misario.ezsign.tokens.objects;

import java.security.PublicKey;

public class KKeyPair {

	private final PublicKey publicKey;
	private final KObject privateKey;

	public KKeyPair(PublicKey publicKey, KObject privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public PublicKey getPublic() {
		return publicKey;
	}

	public KObject getPrivate() {
		return privateKey;
	}
}
