/*
 * Maps between hash names, EzSign's numeric hash ids and JCA or X.509 signature algorithm names.
 * GetSignatureAlgorithm joins a key's family with a hash to give the name that signing and
 * verifying both pass to Signature.
 */
package com.misario.ezsign.utils;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.tokens.objects.KObject;

import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class KAlgorithmUtils {

	/** EzSign's hash ids are the positions in this list. */
	private static final List<String> HASHES = List.of("SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512",
			"SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512");

	/** The X.509 AlgorithmIdentifier of a JCA signature name such as "SHA256withRSA" or "ML-DSA-65". */
	public static AlgorithmIdentifier GetAlgorithmIdFromString(String signatureAlgorithm) {
		return new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
	}

	/** EzSign's id of a hash name such as "SHA-256" or "SHA3-256". */
	public static int GetInternalIdFromString(String hashName) throws KEzSignException {
		// Matching ignores case, so "sha-256" gives 2. The dash is still needed, so "SHA256"
		// throws.
		int id = HASHES.indexOf(hashName.toUpperCase());
		if (id < 0) {
			throw new KEzSignException("Unknown hash algorithm: " + hashName);
		}
		return id;
	}

	public static String GetHashFromInternalId(int id) {
		// An id outside 0 to 8 throws IndexOutOfBoundsException.
		return HASHES.get(id);
	}

	/** The JCA signature name for a key and hash: "SHA256withRSA", "SHA3-256withECDSA", or "ML-DSA-65" (no hash). */
	public static String GetSignatureAlgorithm(KObject key, String hashName) {
		// The hash must be in the list's form: "SHA-1" becomes "SHA1withRSA". For ML-DSA the hash
		// is ignored, so any hash gives the key's own name.
		String prefix = hashName.startsWith("SHA3") ? hashName : hashName.replace("-", "");
		return switch (key.type()) {
			case RSAPRIVATEKEY -> prefix + "withRSA";
			case ECCPRIVATEKEY -> prefix + "withECDSA";
			case MLDSAPRIVATEKEY -> key.getAlgorithm();
		};
	}
}
