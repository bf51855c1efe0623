package com.misario.ca.algs;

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
	public String getSignatureAlgorithm() {
		return HashPrefix(hashAlgorithm) + "withECDSA";
	}
}
