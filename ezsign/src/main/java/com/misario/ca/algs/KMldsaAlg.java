package com.misario.ca.algs;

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

	@Override
	public String getSignatureAlgorithm() {
		return getKeyAlgorithm();
	}
}
