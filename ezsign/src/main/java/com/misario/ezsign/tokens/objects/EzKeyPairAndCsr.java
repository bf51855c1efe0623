/*
 * Pairs the new key with its request; Lombok makes the constructor and getters.
 */
package com.misario.ezsign.tokens.objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A new key pair and the PKCS#10 request (DER, base64) it signed. */
@Getter
@AllArgsConstructor
public class EzKeyPairAndCsr {

	private final EzKeyPair ezKeyPair;
	private final String b64CsrData;
}
