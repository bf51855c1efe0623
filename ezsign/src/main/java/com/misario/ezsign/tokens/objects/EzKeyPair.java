/*
 * Holds one KKeyPair, read back through the Lombok-made getKeyPair.
 */
package com.misario.ezsign.tokens.objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A key pair made by an EzSign channel. */
@Getter
@AllArgsConstructor
public class EzKeyPair {

	private final KKeyPair keyPair;
}
