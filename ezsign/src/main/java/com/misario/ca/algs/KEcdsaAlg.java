/*
 * Signs with ECDSA on a named curve: keys come from BouncyCastle's "EC" generator set to that
 * curve, and the signature name joins the hash prefix with "withECDSA", so "SHA-384" gives
 * "SHA384withECDSA".
 */
package com.misario.ca.algs;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public class KEcdsaAlg extends KAlgDetails {

	private final String curveName;
	private final String hashAlgorithm;

	public KEcdsaAlg(String curveName, String hashAlgorithm) {
		this.curveName = curveName;
		this.hashAlgorithm = hashAlgorithm;
	}

	public String getCurveName() {
		return curveName;
	}

	@Override
	public String getKeyAlgorithm() {
		return "EC";
	}

	@Override
	public KeyPairGenerator getKeyPairGenerator() throws GeneralSecurityException {
		KeyPairGenerator generator = super.getKeyPairGenerator();
		// The curve must be a name BouncyCastle knows; an unknown name fails here with
		// InvalidAlgorithmParameterException.
		generator.initialize(new ECGenParameterSpec(curveName));
		return generator;
	}

	@Override
	public String getSignatureAlgorithm() {
		return HashPrefix(hashAlgorithm) + "withECDSA";
	}
}
