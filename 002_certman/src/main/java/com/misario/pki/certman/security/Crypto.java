package com.misario.pki.certman.security;

import com.misario.ezsign.utils.KConvert;
import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.Convert;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	/**
	 * 16 is the AES block size, which CBC requires for the IV. A 256-bit key needs the
	 * unlimited-strength policy on older JREs, which is why the InvalidKeyException messages
	 * mention the extensions.
	 */
	static int LEN_IV = 16;
	static int LEN_SALT = 8;
	static int AES_KEY_LEN = 256;

	// Set at start from the cmmasterpassword setting or its file; no built-in value
	public static String MasterPassword = null;

	public static String EncryptionKey;

	/**
	 * Converts a password into a SecretKey
	 */
	private static SecretKey GenerateAESKeyFromPassword(String password, byte[] salt) throws CertManException
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			char[] passwordChars = password.toCharArray();

			// PBKDF2 with 10000 iterations and a 256-bit output. Encrypt and decrypt must use the
			// same salt, count and length, or the derived key differs and decryption fails on
			// padding.
			KeySpec spec = new PBEKeySpec(passwordChars, salt, 10000, AES_KEY_LEN);
			SecretKey tmp = factory.generateSecret(spec);
			return new SecretKeySpec(tmp.getEncoded(), "AES");
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error generating the key from the password. " + e.getMessage());
		}
	}

	/**
	 * Takes in: dataB64 and password
	 * Generates a random SALT
	 * Generates a password+salt AES key
	 * Generates a random IV
	 * Encrypts the data with the AES key
	 * Output = SALT + IV + ENCRYPTED_DATA
	 * return b64 encoded output
	 */
	public static String EncryptDataWithPassword(String dataB64, String password) throws CertManException
	{
		try
		{
			byte[] salt = GenerateRandomBytes(LEN_SALT);
			byte[] iv = GenerateRandomBytes(LEN_IV);

			SecretKey sk = GenerateAESKeyFromPassword(password, salt);
			if (sk == null)
				return null;

			// set up our cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));

			// Encrypt the input data
			byte[] binaryData = Convert.B64StringToBytes(dataB64);
			byte[] encData = cipher.doFinal(binaryData);

			// Copy the salt, iv and encrypted data into the output array
			byte[] newData = new byte[encData.length + LEN_IV + LEN_SALT];
			// The order salt, IV, ciphertext must match the offsets DecryptDataWithPassword reads
			// with newVersion set.
			System.arraycopy(salt, 0, newData, 0, LEN_SALT);
			System.arraycopy(iv, 0, newData, LEN_SALT, LEN_IV);
			System.arraycopy(encData, 0, newData, LEN_SALT + LEN_IV, encData.length);
			return Convert.ToBase64String(newData);
		}
		catch (InvalidKeyException ke)
		{
			// This catch must stay before the general Exception catch, because Java rejects a
			// subclass catch that comes after its superclass.
			throw new CertManException("Check that the Java Cryptography Extensions for your Java environment have been installed.  " + ke.getMessage());
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error encrypting the data with the password. " + e.getMessage());
		}
	}

	/**
	 * Expects at least LEN_SALT bytes. Shorter input throws ArrayIndexOutOfBoundsException, which
	 * the caller turns into a CertManException.
	 */
	private static byte[] ExtractSalt(byte [] originalData)
	{
		byte [] salt = new byte[LEN_SALT];
		for (int i=0; i<LEN_SALT; i++)
			salt[i] = originalData[i];

		return salt;
	}


	/**
	 * Decrypts data produced with a password.
	 * newVersion reads the IV after the salt; otherwise the IV is read from the start of the data
	 */
	public static String DecryptDataWithPassword(String dataB64, String password, boolean newVersion) throws CertManException
	{
		try
		{
			byte[] data = Convert.B64StringToBytes(dataB64);
			byte[] salt = ExtractSalt(data);
			byte[] iv;
			// When newVersion is false the IV is read from offset 0, so its first 8 bytes are the
			// salt. The ciphertext still starts at offset 24 in both cases.
			if (newVersion)
				iv = ExtractIVNew(LEN_SALT, data);
			else
				iv = ExtractIV(data);

			// The layout is an 8-byte salt, a 16-byte IV, then the ciphertext. For example, 32
			// plaintext bytes pad to 48, giving 72 bytes in total. Input shorter than 24 bytes
			// makes a negative size here, which is reported as a password error.
			byte[] cleanedData = new byte[data.length - (LEN_SALT + LEN_IV)];
			System.arraycopy(data, LEN_SALT + LEN_IV, cleanedData, 0, cleanedData.length);

			SecretKey sk = GenerateAESKeyFromPassword(password, salt);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));

			// Decrypt the input data
			byte[] decryptedData = cipher.doFinal(cleanedData);
			return Convert.ToBase64String(decryptedData);
		}
		catch (InvalidKeyException ke)
		{
			throw new CertManException("There was an error decrypting the data. Check that the Java Cryptography Extensions for your Java environment have been installed. " + ke.getMessage());
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error decrypting the data. Check the password is correct. Error: " + e.getMessage());
		}
	}


	/**
	 * Returns 32 random key bytes as Base64 (44 characters), the form AesKeyFromB64Data reads.
	 */
	public static String GenerateNewAESKey() throws CertManException
	{
		try
		{
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(AES_KEY_LEN);

			SecretKey aesKey = keyGen.generateKey();
			byte[] keyBinaryData = aesKey.getEncoded();
			return Convert.ToBase64String(keyBinaryData);
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error generating the AES key. " + e.getMessage());
		}
	}

	/**
	 * Returns the first 16 bytes, which is where EncryptDataWithAesKey puts its IV.
	 */
	static byte[] ExtractIV(byte [] originalData)
	{
		byte [] iv = new byte[LEN_IV];
		for (int i=0; i<LEN_IV; i++)
			iv[i] = originalData[i];

		return iv;
	}


	/**
	 * Reads the IV starting at 'offset' (used by the 'new' format where the IV follows the SALT)
	 */
	static byte[] ExtractIVNew(int offset, byte[] originalData)
	{
		byte[] iv = new byte[LEN_IV];
		System.arraycopy(originalData, offset, iv, 0, LEN_IV);
		return iv;
	}


	/**
	 * Generates an array of bytes with length = 'numBytes'.
	 */
	private static byte[] GenerateRandomBytes(int numBytes) throws CertManException
	{
		try
		{
			byte[] randomBytes = new byte[numBytes];
			SecureRandom random = new SecureRandom();
			random.nextBytes(randomBytes);
			return randomBytes;
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error generating random values. " + e.getMessage());
		}
	}


	/**
	 * Encrypts the b64 encoded 'clearData' with an RSA public key built from the modulus and exponent
	 */
	public static String EncryptDataWithPublicKey(String publicModulusB64,
			String publicExponentB64,
			String clearData) throws CertManException
	{
		try
		{
			byte[] publicModulusBytes = Convert.B64StringToBytes(publicModulusB64);
			// Signum 1 keeps a modulus whose top bit is set from being read as negative.
			BigInteger publicModulus = new BigInteger(1,publicModulusBytes);

			byte[] publicExponentBytes = Convert.B64StringToBytes(publicExponentB64);
			BigInteger publicExponent = new BigInteger(1, publicExponentBytes);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(publicModulus, publicExponent));

			// With PKCS1 padding the input can be at most the modulus size minus 11 bytes, for
			// example 245 bytes for a 2048-bit key. Longer input fails in doFinal.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// clearData is Base64-decoded here, so callers must pass Base64 and not raw text.
			cipher.update(Convert.B64StringToBytes(clearData));
			byte[] cipherText = cipher.doFinal();
			return Convert.ToBase64String(cipherText);
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error encrypting the data with the public key. " + e.getMessage());
		}
	}

	 /**
	  * Takes in: 'clearDataStr' and 'aesKeyDataB64'
	  *
	  * Generates a random IV
	  * Converts the B64 encoded AES key to binary
	  * Encrypts the clearData with the AES key
	  * Output = IV + ENCRYPTED_DATA
	  * b64 encode output - return
	  */
	public static String EncryptDataWithAesKey(String aesKeyDataB64, String clearDataStr) throws CertManException
	{
		try
		{
			// Generate a random iv
			byte[] iv = GenerateRandomBytes(LEN_IV);

			// set up our cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));

			// Encrypt the data
			byte[] clearData = clearDataStr.getBytes();
			byte[] encData = cipher.doFinal(clearData);

			// Copy the iv and encrypted data into the output array
			byte[] encDataWithIV = new byte[encData.length + LEN_IV];
			System.arraycopy(iv, 0, encDataWithIV, 0, LEN_IV);
			System.arraycopy(encData, 0, encDataWithIV, LEN_IV, encData.length);

			// Note the output is binary, so we need to b64 encode
			return Convert.ToBase64String(encDataWithIV);
		}
		catch (InvalidKeyException ke)
		{
			throw new CertManException("Check that the Java Cryptography Extensions for your Java environment have been installed. " + ke.getMessage());
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error encrypting the data with the AES key. " + e.getMessage());
		}
	}

	/**
	 * The key length selects AES-128, 192 or 256. Any other length fails at cipher.init.
	 */
	private static SecretKey AesKeyFromB64Data(String keyDataB64)
	{
		byte[] keyData = Convert.B64StringToBytes(keyDataB64);
		return new SecretKeySpec(keyData, 0, keyData.length, "AES");
	}

	/**
	 * Decrypt data
	 * @param aesKeyDataB64    -- the key
	 * @param encryptedDataB64 -- the encrypted data
	 */
	public static String DecryptDataWithAesKey(String aesKeyDataB64, String encryptedDataB64) throws CertManException
	{
		try
		{
			// extract the IV from the front of the data
			byte[] encryptedData = Convert.B64StringToBytes(encryptedDataB64);
			byte[] iv = ExtractIV(encryptedData);

			// Remove the IV from the front of the data
			byte[] encDataNoIV = new byte[encryptedData.length - LEN_IV];
			System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);

			// set up our cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));

			// Decrypt the input data
			byte[] decryptedData = cipher.doFinal(encDataNoIV);

			return new String(decryptedData);
		}
		catch (InvalidKeyException ke)
		{
			throw new CertManException("Check that the Java Cryptography Extensions for your Java environment have been installed. " + ke.getMessage());
		}
		catch (Exception e)
		{
			throw new CertManException("There was an error decrypting the data with the AES key. " + e.getMessage());
		}
	}


	/**
	 * When a user is stored, their plain text password is encrypted with the encryption key
	 */
	public static String EncryptPassword(String password) throws CertManException
	{
		// The key is read on every call. If the encryption key changes, passwords stored under the
		// old key no longer decrypt.
		String clearMasterKey = CmSettings.GetClearEncryptionKey();
		return Crypto.EncryptDataWithAesKey(clearMasterKey,password);
	}

	/**
	 * Decrypts a password encrypted with the encryption key
	 */
	public static String DecryptPassword(String encryptedPassword) throws CertManException
	{
		String clearMasterKey = CmSettings.GetClearEncryptionKey();
		return Crypto.DecryptDataWithAesKey(clearMasterKey,encryptedPassword);
	}

	public static String HashSha256StringToBase64(String data) throws Exception
	{
	  MessageDigest digest = MessageDigest.getInstance("SHA-256");
	  // UTF-8 is explicit so the same string hashes the same on every platform.
	  byte[] encodedhash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
	  return KConvert.ToBase64String(encodedhash);
	}
}
