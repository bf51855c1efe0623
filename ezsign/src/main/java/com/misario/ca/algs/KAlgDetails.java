/*
 * Describes a CA's key and signature algorithm as two JCA names that subclasses supply. The base
 * class builds a BouncyCastle key pair generator from the key name, and subclasses either
 * initialise it with a size or curve or replace it. HashPrefix is the shared helper that turns a
 * hash name into the prefix of a signature name.
 */
package com.misario.ca.algs;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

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

	/** A generator of this algorithm's key pairs, from BouncyCastle, which knows more curve names than the JDK. */
	public KeyPairGenerator getKeyPairGenerator() throws GeneralSecurityException {
		return KeyPairGenerator.getInstance(getKeyAlgorithm(), BC);
	}

	/**
	 * The provider object is passed to getInstance directly, so it needn't be registered with
	 * Security to be used.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	/** Turns a hash name such as "SHA-256" or "SHA3-256" into the JCA prefix "SHA256" or "SHA3-256". */
	protected static String HashPrefix(String hashAlgorithm) {
		// Example: "SHA-256" becomes "SHA256", giving "SHA256withRSA"; "SHA3-256" is kept as is,
		// giving "SHA3-256withRSA", the JCA spelling for SHA-3 signatures. A null hash name throws
		// NullPointerException.
		return hashAlgorithm.startsWith("SHA3") ? hashAlgorithm : hashAlgorithm.replace("-", "");
	}
}
