/*
 * Uses the basic base64 alphabet with '=' padding and no line breaks. Decoding rejects line breaks
 * and URL-safe characters with IllegalArgumentException.
 */
package com.misario.ezsign.utils;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Conversions between binary data and its text forms.
 */
public class KConvert {

	public static String ToBase64String(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] B64StringToBytes(String data) {
		return Base64.getDecoder().decode(data);
	}

	/** Lower case, two digits a byte. */
	public static String BytesToHexStr(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
