package com.misario.ca.algs;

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
	public String getSignatureAlgorithm() {
		return HashPrefix(hashAlgorithm) + "withRSA";
	}
}
