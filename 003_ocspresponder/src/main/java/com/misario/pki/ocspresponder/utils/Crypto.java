package com.misario.pki.ocspresponder.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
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
	 * Blob layouts depend on these: password encryption is salt(8) | IV(16) | ciphertext, AES-key
	 * encryption is IV(16) | ciphertext. Changing them makes stored data unreadable.
	 */
	static int LEN_IV = 16;        // define IV length
	static int LEN_SALT = 8;        // define salt length
	static int AES_KEY_LEN = 256;  // define desired AES key length

	// Set at start from the cmmasterpassword setting; no built-in value
	public static String MasterPassword = null;

	// Clear encryption key, set by decrypting the key held under the master password
	public static String EncryptionKey = null;

	private static SecretKey GenerateAESKeyFromPassword(String password, byte[] salt) throws Exception
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			char[] passwordChars = password.toCharArray();
			// PBKDF2-HMAC-SHA256, 10000 iterations, 256-bit output. Changing either value derives
			// a different key, so earlier ciphertext no longer decrypts.
			KeySpec spec = new PBEKeySpec(passwordChars, salt, 10000, AES_KEY_LEN);
			SecretKey tmp = factory.generateSecret(spec);
			return new SecretKeySpec(tmp.getEncoded(), "AES");
		}
		catch (Exception e)
		{
			throw new Exception("There was an error generating the key from the password. " + e.getMessage());
		}

	}

	/**
	 * Input and output are Base64. Example: 20 bytes of data pad to 32 bytes of ciphertext, giving
	 * 8 + 16 + 32 = 56 bytes, or 76 Base64 characters.
	 */
	public static String EncryptDataWithPassword(String dataB64, String password) throws Exception
	{
		try
		{
			// generate some random values for this encryption - 8-byte salt and a random CBC initialisation vector (IV)
			byte[] salt = GenerateRandomBytes(LEN_SALT);
			byte[] iv = GenerateRandomBytes(LEN_IV);

			// create key from password and salt
			SecretKey sk = GenerateAESKeyFromPassword(password, salt);
			if (sk == null) return null;

			// create cipher and encrypt data
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));
			byte[] binaryData = KConvert.B64StringToBytes(dataB64);
			byte[] encData = cipher.doFinal(binaryData);

			// create an array big enough for salt + IV + the encrypted data
			byte[] newData = new byte[encData.length + LEN_IV + LEN_SALT];
			// put the salt in the new array
			System.arraycopy(salt, 0, newData, 0, LEN_SALT);
			// put the initialisation vector just after the salt
			System.arraycopy(iv, 0, newData, LEN_SALT, LEN_IV);
			// put the actual encrypted data just after the IV
			System.arraycopy(encData, 0, newData, LEN_SALT + LEN_IV, encData.length);
			// encode and return
			return KConvert.ToBase64String(newData);
		}
		catch (InvalidKeyException ke)
		{
			// JVMs with a restricted crypto policy reject 256-bit AES keys with
			// InvalidKeyException.
			throw new Exception("Check that the Java Cryptography Extensions for your Java environment have been installed.  " +
				ke.getMessage());
		}
		catch (Exception e)
		{
			throw new Exception("There was an error encrypting the data with the password. " + e.getMessage());
		}

	}

	private static byte[] ExtractSalt(byte[] originalData)
	{
		byte[] salt = new byte[LEN_SALT];
		for (int i = 0; i < LEN_SALT; i++)
		{
			salt[i] = originalData[i];
		}
		return salt;
	}

	/**
	 * Expects the layout written by EncryptDataWithPassword. Input under 24 bytes throws and is
	 * reported as a wrong-password error.
	 */
	public static String DecryptDataWithPassword(String dataB64, String password, boolean newVersion) throws Exception
	{
		try
		{
			// decode the input data
			byte[] data = KConvert.B64StringToBytes(dataB64);
			// pull out the the salt
			byte[] salt = ExtractSalt(data);
			// pull out the the initialisation vector (the new version reads it after the salt, where EncryptDataWithPassword writes it)
			byte[] iv = newVersion ? ExtractIVNew(LEN_SALT, data) : ExtractIV(data);
			// dump the salt and IV from the data
			byte[] cleanedData = new byte[data.length - (LEN_SALT + LEN_IV)];
			// copy the encrypted data to its own array
			System.arraycopy(data, LEN_SALT + LEN_IV, cleanedData, 0, cleanedData.length);
			// generate the key from the password and salt
			SecretKey sk = GenerateAESKeyFromPassword(password, salt);
			// decrypt and return
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));
			// A wrong password usually surfaces here as a padding failure.
			byte[] decryptedData = cipher.doFinal(cleanedData);
			return KConvert.ToBase64String(decryptedData);
		}
		catch (InvalidKeyException ke)
		{
			throw new Exception("There was an error decrypting the data. Check that the Java Cryptography Extensions for your Java environment have been installed. " +
				ke.getMessage());
		}
		catch (Exception e)
		{
			throw new Exception("There was an error decrypting the data. Check the password is correct. Error: " +
				e.getMessage());
		}

	}

	public static String GenerateNewAESKey() throws Exception
	{
		try
		{
			// generate a new AES key
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			// 256-bit key; 32 bytes encode to 44 Base64 characters.
			keyGen.init(AES_KEY_LEN);
			SecretKey aesKey = keyGen.generateKey();
			byte[] keyBinaryData = aesKey.getEncoded();

			// encode the key and return it
			return KConvert.ToBase64String(keyBinaryData);
		}
		catch (Exception e)
		{
			throw new Exception("There was an error generating the AES key. " + e.getMessage());
		}

	}

	/**
	 * Copies the first LEN_IV bytes; originalData must hold at least 16 bytes or this throws.
	 */
	static byte[] ExtractIV(byte[] originalData)
	{
		byte[] iv = new byte[LEN_IV];
		for (int i = 0; i < LEN_IV; i++)
		{
			iv[i] = originalData[i];
		}
		return iv;
	}


	static byte[] ExtractIVNew(int offset, byte[] originalData)
	{
		byte[] iv = new byte[LEN_IV];
		System.arraycopy(originalData, offset, iv, 0, LEN_IV);
		return iv;
	}

	private static byte[] GenerateRandomBytes(int numBytes) throws Exception
	{
		try
		{
			byte[] randomBytes = new byte[numBytes];
			// A new SecureRandom on each call; salts and IVs are never reused by this code.
			new SecureRandom().nextBytes(randomBytes);
			return randomBytes;
		}
		catch (Exception e)
		{
			throw new Exception("There was an error generating random values. " + e.getMessage());
		}
	}


	/**
	 * Modulus and exponent are unsigned big-endian Base64. clearData is Base64-decoded before
	 * encryption. PKCS#1 v1.5 caps input at modulus bytes minus 11, e.g. 245 bytes for a 2048-bit
	 * key.
	 */
	public static String EncryptDataWithPublicKey(String publicModulusB64, String publicExponentB64, String clearData) throws Exception
	{
		try
		{
			// Convert Base64 string to BigInteger
			byte[] publicModulusBytes = KConvert.B64StringToBytes(publicModulusB64);
			BigInteger publicModulus = new BigInteger(1, publicModulusBytes);
			byte[] publicExponentBytes = KConvert.B64StringToBytes(publicExponentB64);
			BigInteger publicExponent = new BigInteger(1, publicExponentBytes);

			// Create public key
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(publicModulus, publicExponent));

			// Create cipher
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// Send in the data
			cipher.update(KConvert.B64StringToBytes(clearData));
			byte[] cipherText = cipher.doFinal();

			// Encode and return
			return KConvert.ToBase64String(cipherText);
		}
		catch (Exception e)
		{
			throw new Exception("There was an error encrypting the data with the public key. " + e.getMessage());
		}
	}



	/**
	 * Output is IV | ciphertext in Base64. The string is encoded with the platform default
	 * charset, and DecryptDataWithAesKey decodes with it, so both ends must share that default.
	 */
	public static String EncryptDataWithAesKey(String aesKeyDataB64, String clearDataStr) throws Exception
	{
		try
		{
			// generate a random initialisation vector for the CBC mode of encryption
			byte[] iv = GenerateRandomBytes(LEN_IV);
			// create cipher and encrypt data with AES/CBC/PKCS5Padding
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));
			byte[] clearData = clearDataStr.getBytes();
			byte[] encData = cipher.doFinal(clearData);
			// create an array big enough for IV + the encrypted data
			byte[] encDataWithIV = new byte[encData.length + LEN_IV];
			// put the IV in the first few bytes of the array
			System.arraycopy(iv, 0, encDataWithIV, 0, LEN_IV);
			// put the actual encrypted data just after the IV
			System.arraycopy(encData, 0, encDataWithIV, LEN_IV, encData.length);
			// encode and return as string
			return KConvert.ToBase64String(encDataWithIV);
		}
		catch (InvalidKeyException ke)
		{
			throw new Exception("Check that the Java Cryptography Extensions for your Java environment have been installed. " +
				ke.getMessage());
		}
		catch (Exception e)
		{
			throw new Exception("There was an error encrypting the data with the AES key. " + e.getMessage());
		}

	}

	private static SecretKey AesKeyFromB64Data(String keyDataB64)
	{
		byte[] keyData = KConvert.B64StringToBytes(keyDataB64);
		// AES accepts 16, 24 or 32 byte keys; any other length fails at cipher.init.
		return new SecretKeySpec(keyData, 0, keyData.length, "AES");
	}




	public static String DecryptDataWithAesKey(String aesKeyDataB64, String encryptedDataB64) throws Exception
	{
		try
		{
			// extract binary encrypted data
			byte[] encryptedData = KConvert.B64StringToBytes(encryptedDataB64);
			// dump initialisation vector from data
			byte[] iv = ExtractIV(encryptedData);
			// Input shorter than 16 bytes throws and is reported as a decryption error.
			byte[] encDataNoIV = new byte[encryptedData.length - LEN_IV];
			System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);
			// decrypt and return data
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));
			byte[] decryptedData = cipher.doFinal(encDataNoIV);

			return new String(decryptedData);
		}
		catch (InvalidKeyException ke)
		{
			throw new Exception("Check that the Java Cryptography Extensions for your Java environment have been installed. " +
				ke.getMessage());
		}
		catch (Exception e)
		{
			throw new Exception("There was an error decrypting the data with the AES key. " + e.getMessage());
		}
	}

	// Read the password from the first line of a file
	public static String GetPasswordFromFile(String filename) throws Exception
	{
		File f = new File(filename);
		if (!f.exists()) throw new Exception("The password file at " + filename + " does not exist");

		// Read the first line of the file
		File file = new File(filename);
		FileReader fileReader = new FileReader(file);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		String line = bufferedReader.readLine();
		// Only the first line is used. Line terminators are dropped but leading or trailing spaces
		// stay part of the password.
		if (line == null || line.isEmpty()) throw new Exception("The file " + filename + " did not contain a password. " +
			"This file must contain the password on the first line");
		fileReader.close();

		return line;
	}

	// Set the clear key based on the encrypted key and the master password
	public static void SetEncryptionKeyUnderMaster(String encryptionKeyUnderMaster, boolean useNewVersion) throws Exception
	{
		// Must run before EncryptPassword or DecryptPassword, which use EncryptionKey and see null
		// until then. The result is a Base64 AES key.
		EncryptionKey = DecryptDataWithPassword(encryptionKeyUnderMaster, MasterPassword, useNewVersion);
	}

	public static String GetClearEncryptionKey() throws Exception
	{
		return EncryptionKey;
	}

	public static String EncryptPassword(String password) throws Exception
	{
		// get the encryption key
		String clearMasterKey = GetClearEncryptionKey();

		// Uses the key set by SetEncryptionKeyUnderMaster; output is IV-prefixed Base64.
		return EncryptDataWithAesKey(clearMasterKey, password);
	}

	public static String DecryptPassword(String encryptedPassword) throws Exception
	{
		// get the encryption key
		String clearMasterKey = GetClearEncryptionKey();

		return DecryptDataWithAesKey(clearMasterKey, encryptedPassword);
	}
}
