/*
 * Keeps the algorithm and data as given, and type() maps the algorithm to the key family that
 * signing code switches on.
 */
package com.misario.ezsign.tokens.objects;

import com.misario.ezsign.KEzSignException;

/**
 * A private key held by an EzSign token. Its file contents, "<key algorithm>:<data>", rebuild it with
 * new KObject(String): the data is the PKCS#8 key (base64) for software keys, the key's label or name for
 * HSM and cloud keys.
 */
public class KObject {

	public enum KObjectType {
		RSAPRIVATEKEY, ECCPRIVATEKEY, MLDSAPRIVATEKEY
	}

	private final String algorithm;
	private final String data;

	public KObject(String algorithm, String data) {
		this.algorithm = algorithm;
		this.data = data;
	}

	public KObject(String fileContents) throws KEzSignException {
		// Splits at the first colon only, so "EC:a:b" gives algorithm "EC" and data "a:b". ":x" is
		// accepted with an empty algorithm, which type() then treats as RSA.
		int colon = fileContents.indexOf(':');
		if (colon < 0) {
			throw new KEzSignException("The key data is not an EzSign key object");
		}
		this.algorithm = fileContents.substring(0, colon);
		this.data = fileContents.substring(colon + 1);
	}

	public KObjectType type() {
		if (algorithm.equals("EC")) {
			return KObjectType.ECCPRIVATEKEY;
		}
		// Anything that is neither "EC" nor starts with "ML-DSA" counts as RSA, unknown names
		// included.
		return algorithm.startsWith("ML-DSA") ? KObjectType.MLDSAPRIVATEKEY : KObjectType.RSAPRIVATEKEY;
	}

	/** "RSA", "EC" or "ML-DSA-44/65/87". */
	public String getAlgorithm() {
		return algorithm;
	}

	public String getData() {
		return data;
	}

	public String getFileContents() {
		return algorithm + ":" + data;
	}
}
