package com.misario.ca.algs;

/**
 * The key and signature algorithm of a CA: the common type of KRsaAlg, KEcdsaAlg and KMldsaAlg.
 */
public abstract class KAlgDetails {

	/** The signature algorithm name that selects elliptic curve keys. */
	public static String EC = "ECDSA";

	/** The JCA key pair algorithm, e.g. "RSA", "EC", "ML-DSA-65". */
	public abstract String getKeyAlgorithm();

	/** The JCA signature algorithm, e.g. "SHA256withRSA". */
	public abstract String getSignatureAlgorithm();

	/** Turns a hash name such as "SHA-256" or "SHA3-256" into the JCA prefix "SHA256" or "SHA3-256". */
	protected static String HashPrefix(String hashAlgorithm) {
		return hashAlgorithm.startsWith("SHA3") ? hashAlgorithm : hashAlgorithm.replace("-", "");
	}
}
