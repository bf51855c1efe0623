/*
 * Each call derives the AES key again from the stored key characters and the salt at the front of
 * the data, so one instance can handle many values. The same text encrypts differently every time.
 */
package com.misario.ezsign.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of text under a key string: AES-256-GCM with a key derived by PBKDF2-HMAC-SHA256 from
 * the key string and a random salt. The result is base64 of salt(16) | IV(12) | ciphertext.
 */
public class KEncrypt {

	private static final int LEN_SALT = 16;
	private static final int LEN_IV = 12;

	private final char[] key;

	public KEncrypt(String key) {
		this.key = key.toCharArray();
	}

	public String encryptData(String clearData) throws Exception {
		byte[] saltAndIv = new byte[LEN_SALT + LEN_IV];
		// One random draw fills both salt and IV, so no IV is reused with a key derived from the
		// same salt.
		new SecureRandom().nextBytes(saltAndIv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, saltAndIv).doFinal(clearData.getBytes(StandardCharsets.UTF_8));
		return KConvert.ToBase64String(org.bouncycastle.util.Arrays.concatenate(saltAndIv, encrypted));
	}

	public String decryptData(String encryptedData) throws Exception {
		byte[] data = KConvert.B64StringToBytes(encryptedData);
		// Decryption starts after the 28 bytes of salt and IV. A wrong key string or altered data
		// fails GCM's 128-bit tag check and throws AEADBadTagException.
		byte[] clear = cipher(Cipher.DECRYPT_MODE, data).doFinal(data, LEN_SALT + LEN_IV, data.length - LEN_SALT - LEN_IV);
		return new String(clear, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, byte[] saltAndIv) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// 10000 PBKDF2 rounds with a 256-bit output make the AES-256 key. Only the first 16 bytes
		// of saltAndIv serve as the salt.
		SecretKey aesKey = new SecretKeySpec(factory.generateSecret(new PBEKeySpec(key, Arrays.copyOf(saltAndIv, LEN_SALT), 10000, 256)).getEncoded(), "AES");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, aesKey, new GCMParameterSpec(128, saltAndIv, LEN_SALT, LEN_IV));
		return cipher;
	}
}
