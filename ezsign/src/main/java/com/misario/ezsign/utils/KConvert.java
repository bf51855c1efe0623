package com.misario.ezsign.utils;

import java.util.Base64;

/**
 * Conversions between binary data and its text forms.
 */
public class KConvert {

	public static String ToBase64String(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
