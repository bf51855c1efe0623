/*
 * Signs with RSA keys of a set bit size from BouncyCastle, using PKCS#1 v1.5 signatures named
 * "<hash prefix>withRSA"; for example, 3072 bits and "SHA-256" give "SHA256withRSA".
 */
package com.misario.ca.algs;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

public class KRsaAlg extends KAlgDetails {

	private final int keySize;
	private final String hashAlgorithm;

	public KRsaAlg(int keySize, String hashAlgorithm) {
		this.keySize = keySize;
		this.hashAlgorithm = hashAlgorithm;
	}

	public int getKeySize() {
		return keySize;
	}

	@Override
	public String getKeyAlgorithm() {
		return "RSA";
	}

	@Override
	public KeyPairGenerator getKeyPairGenerator() throws GeneralSecurityException {
		KeyPairGenerator generator = super.getKeyPairGenerator();
		// The size is passed on unchecked; the generator rejects sizes it doesn't support.
		generator.initialize(keySize);
		return generator;
	}

	@Override
	public String getSignatureAlgorithm() {
		return HashPrefix(hashAlgorithm) + "withRSA";
	}
}
