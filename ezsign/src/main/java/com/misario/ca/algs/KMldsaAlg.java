/*
 * Signs with ML-DSA at one level, which only forms the name "ML-DSA-<level>"; that name serves as
 * both key and signature algorithm, since ML-DSA needs no separate hash. A level outside 44, 65 or
 * 87 fails in getInstance with NoSuchAlgorithmException.
 */
package com.misario.ca.algs;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

public class KMldsaAlg extends KAlgDetails {

	/** "44", "65" or "87". */
	private final String securityLevel;

	public KMldsaAlg(String securityLevel) {
		this.securityLevel = securityLevel;
	}

	@Override
	public String getKeyAlgorithm() {
		return "ML-DSA-" + securityLevel;
	}

	/**
	 * ML-DSA keys come from the JDK: BC 1.80 encodes their private keys in a form the JDK's PKCS#12
	 * and JKS stores cannot read back.
	 */
	@Override
	public KeyPairGenerator getKeyPairGenerator() throws GeneralSecurityException {
		return KeyPairGenerator.getInstance(getKeyAlgorithm());
	}

	@Override
	public String getSignatureAlgorithm() {
		return getKeyAlgorithm();
	}
}
