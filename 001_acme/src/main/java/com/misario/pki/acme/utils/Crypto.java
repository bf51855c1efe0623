package com.misario.pki.acme.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

/**
 * Static helpers for password-based and key-based AES, RSA encryption and hashing. Binary values
 * enter and leave as base64 strings through KConvert.
 */
public class Crypto
{
    /**
     * These lengths fix the stored layouts below. Changing them makes data that was already
     * encrypted unreadable.
     */
    static int LEN_IV = 16;
    static int LEN_SALT = 8;
    /**
     * If the JVM's crypto policy refuses 256-bit AES, cipher init throws InvalidKeyException,
     * which is reported with the JCE message.
     */
    static int AES_KEY_LEN = 256; // ensure the java environment supports 256 bits

    public static String MasterPassword = null;   // set at start from the cmmasterpassword setting or its file; no built-in value
    /**
     * Null until SetEncryptionKeyUnderMaster runs. EncryptPassword and DecryptPassword read it.
     */
    public static String EncryptionKey; // the clear version of the encryption key used for encrypting passwords

    // Given a password and some salt, generate a 256 bit AES key
    private static SecretKey GenerateAESKeyFromPassword(String password, byte[] salt) throws Exception
    {
        try
        {
            String algorithm = "PBKDF2WithHmacSHA256";
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            char[] passwordChars = password.toCharArray();
            // Decryption must use the same salt, the same 10000 iterations and the same length.
            // Any difference derives another key, and the padding check then fails.
            KeySpec spec = new PBEKeySpec(passwordChars, salt, 10000, AES_KEY_LEN);
            SecretKey tmp = factory.generateSecret(spec);
            // The PBKDF2 output is rewrapped as a 32-byte AES key.
            return new SecretKeySpec(tmp.getEncoded(), "AES");
        }
        catch (Exception e)
        {
            throw new Exception("There was an error generating the key from the password. " + e.getMessage());
        }
    }

    // Given some base64 data and a password, AES encrypt the data.
    // The format of the AES encrypted data will be...
    // 8 bytes salt | 16 bytes IV | encrypted data
    public static String EncryptDataWithPassword(String dataB64, String password) throws Exception
    {
        try
        {
            // Generate some random data
            byte[] salt = GenerateRandomBytes(LEN_SALT);
            // A fresh salt and IV are made on every call, so the same input encrypts differently
            // each time.
            byte[] iv = GenerateRandomBytes(LEN_IV);

            // create a key using the salt and password
            SecretKey sk = GenerateAESKeyFromPassword(password, salt);

            if(sk == null)
                return null;

            // Generate the AES cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));
            byte[] binaryData = KConvert.B64StringToBytes(dataB64);
            byte[] encData = cipher.doFinal(binaryData);

            // PKCS5 padding always adds 1 to 16 bytes. For example, 20 clear bytes become 32
            // encrypted bytes, and the blob is 8 + 16 + 32 = 56 bytes.
            byte[] newData = new byte[encData.length + LEN_IV + LEN_SALT];
            System.arraycopy(salt, 0, newData, 0, LEN_SALT);
            System.arraycopy(iv, 0, newData, LEN_SALT, LEN_IV);
            System.arraycopy(encData, 0, newData, LEN_SALT + LEN_IV, encData.length);

            return KConvert.ToBase64String(newData);
        }
        catch(InvalidKeyException ke)
        {
            throw new Exception("Check that the Java Cryptography Extensions for your Java environment have been installed.  " +
                    ke.getMessage());
        }
        catch (Exception e)
        {
            throw new Exception("There was an error encrypting the data with the password. " + e.getMessage());
        }
    }

    // Given a password version of encrypted data, extract the salt (first 8 bytes)
    private static byte[] ExtractSalt(byte[] originalData)
    {
        // Input shorter than 8 bytes throws here and is reported as a decryption error.
        byte[] salt = new byte[LEN_SALT];
        for(int i = 0; i < LEN_SALT; i++)
            salt[i] = originalData[i];
        return salt;
    }

    // Given an password version of encrypted data, extract the IV (the next 16 bytes)
    static byte[] ExtractIVNew(int offset, byte[] originalData)
    {
        byte[] iv = new byte[LEN_IV];
        // With offset 8, this reads the IV from bytes 8 to 23, the layout written by
        // EncryptDataWithPassword.
        System.arraycopy(originalData, offset, iv, 0, LEN_IV);
        return iv;
    }

    // Given some AES encrypted data and a password, decrypt the data
    public static String DecryptDataWithPassword(String dataB64, String password, boolean newVersion)
            throws Exception
    {
        try
        {
            byte[] data = KConvert.B64StringToBytes(dataB64);

            // Start by extracting the salt and iv from the data, and separating the encrypted data
            byte[] salt = ExtractSalt(data);
            byte[] iv;
            // When newVersion is false, the IV is taken from the first 16 bytes via ExtractIV.
            if (newVersion)
            {
                iv = ExtractIVNew(LEN_SALT, data);
            }
            else
            {
                iv = ExtractIV(data);
            }

            // Ciphertext is always taken from byte 24 onward in both versions, e.g. a 56-byte blob
            // gives 32 bytes. Fewer than 24 bytes throws here.
            byte[] cleanedData = new byte[data.length - (LEN_SALT + LEN_IV)];
            System.arraycopy(data, LEN_SALT + LEN_IV, cleanedData, 0, cleanedData.length);

            // create a key using the salt and password
            SecretKey sk = GenerateAESKeyFromPassword(password, salt);

            // Generate the AES cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));
            // A wrong password normally fails at this point on the padding check, which gives the
            // "Check the password" message.
            byte[] decryptedData = cipher.doFinal(cleanedData);
            // The clear bytes are returned as base64, mirroring the base64 input taken by
            // EncryptDataWithPassword.
            return KConvert.ToBase64String(decryptedData);
        }
        catch(InvalidKeyException ke)
        {
            throw new Exception("There was an error decrypting the data. " +
                    "Check that the Java Cryptography Extensions for your Java environment have been installed. " +
                    ke.getMessage());
        }
        catch (Exception e)
        {
            throw new Exception("There was an error decrypting the data. " +
                    "Check the password is correct. Error: " + e.getMessage());
        }
    }

    // Generate a new AES key
    public static String GenerateNewAESKey() throws Exception
    {
        try
        {
            // Generate the AES key
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // 256 bits gives a 32-byte key.
            keyGen.init(AES_KEY_LEN);
            SecretKey aesKey = keyGen.generateKey();
            byte[] keyBinaryData = aesKey.getEncoded();
            return KConvert.ToBase64String(keyBinaryData);
        }
        catch (Exception e)
        {
            throw new Exception("There was an error generating the AES key. " + e.getMessage());
        }
    }

    // Extract the IV from some encrypted data
    static byte[] ExtractIV(byte[] originalData)
    {
        byte[] iv = new byte[LEN_IV];
        for(int i = 0; i < LEN_IV; i++)
            iv[i] = originalData[i];
        return iv;
    }

    // Generate an array of random bytes
    private static byte[] GenerateRandomBytes(int numBytes) throws Exception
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
            throw new Exception("There was an error generating random values. " + e.getMessage());
        }
    }

    // Encrypt some data with an RSA public key
    public static String EncryptDataWithPublicKey(String publicModulusB64, String publicExponentB64,
                                                  String clearData) throws Exception
    {
        try
        {
            // Create the public key object
            byte[] publicModulusBytes = KConvert.B64StringToBytes(publicModulusB64);
            // Signum 1 keeps a leading byte with its top bit set from being read as a negative
            // number.
            BigInteger publicModulus = new BigInteger(1, publicModulusBytes);

            byte[] publicExponentBytes = KConvert.B64StringToBytes(publicExponentB64);
            BigInteger publicExponent = new BigInteger(1, publicExponentBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(publicModulus, publicExponent));

            // encrypt the data
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS1 padding limits the clear data to the modulus length minus 11 bytes, e.g. 245
            // bytes for a 2048-bit key. Longer input throws.
            cipher.update(KConvert.B64StringToBytes(clearData));
            byte[] cipherText = cipher.doFinal();

            // return the base64 version of the encrypted text.
            return KConvert.ToBase64String(cipherText);
        }
        catch (Exception e)
        {
            throw new Exception("There was an error encrypting the data with the public key. " + e.getMessage());
        }
    }

    // Encrypt some data using an AES key
    public static String EncryptDataWithAesKey(String aesKeyDataB64, String clearDataStr) throws Exception
    {
        try
        {
            // Generate the AES IV
            byte[] iv = GenerateRandomBytes(LEN_IV);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // build the key from the data
            cipher.init(Cipher.ENCRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));

            // do the encryption
            byte[] clearData = clearDataStr.getBytes();
            // The clear bytes use the platform default charset. DecryptDataWithAesKey decodes with
            // the default too, so both sides need matching defaults for text to round-trip.
            byte[] encData = cipher.doFinal(clearData);

            // add the IV to the head of the data
            byte[] encDataWithIV = new byte[encData.length + LEN_IV];
            // Layout is IV | ciphertext with no salt. For example, a 5-byte value gives 16 + 16 =
            // 32 bytes.
            System.arraycopy(iv, 0, encDataWithIV, 0, LEN_IV);
            System.arraycopy(encData, 0, encDataWithIV, LEN_IV, encData.length);

            // base64 encode the encrypted data and return it
            return KConvert.ToBase64String(encDataWithIV);
        }
        catch(InvalidKeyException ke) {
            throw new Exception("Check that the Java Cryptography Extensions for your Java environment have been installed. " + ke.getMessage());
        }
        catch (Exception e) {
            throw new Exception("There was an error encrypting the data with the AES key. " + e.getMessage());
        }
    }

    // Builds an AES key from the supplied base64 encoded key data
    private static SecretKey AesKeyFromB64Data(String keyDataB64)
    {
        // get the key data from the base64 version
        byte[] keyData = KConvert.B64StringToBytes(keyDataB64);

        // generate the key
        // The key length comes from the data. Only 16, 24 or 32 bytes are accepted at cipher init;
        // any other length throws InvalidKeyException.
        return new SecretKeySpec(keyData, 0, keyData.length, "AES");
    }

    // Decrypt some data using an AES key
    public static String DecryptDataWithAesKey(String aesKeyDataB64, String encryptedDataB64) throws Exception
    {
        try
        {
            // get the encrypted data from the base64 version
            byte[] encryptedData = KConvert.B64StringToBytes(encryptedDataB64);

            // The first 16 bytes are the IV, matching the layout written by EncryptDataWithAesKey.
            byte[] iv = ExtractIV(encryptedData);

            // Input shorter than 16 bytes throws here.
            byte[] encDataNoIV = new byte[encryptedData.length - LEN_IV];

            System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);

            // create the cipher and set it up
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // build the key from the data
            cipher.init(Cipher.DECRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64),
                    new IvParameterSpec(iv));

            // do the decryption
            byte[] decryptedData = cipher.doFinal(encDataNoIV);

            // Decoded with the platform default charset, the same one used when encrypting.
            return new String(decryptedData);
        }
        catch(InvalidKeyException ke) {
            throw new Exception("Check that the Java Cryptography Extensions for your Java environment have been installed. " + ke.getMessage());
        }
        catch (Exception e) {
            throw new Exception("There was an error decrypting the data with the AES key. " + e.getMessage());
        }
    }

    // Read the first line of a file to get a password
    public static String GetPasswordFromFile(String filename) throws Exception
    {
        File f = new File(filename);

        if(!f.exists())
            throw new Exception("The password file at " + filename + " does not exist");

        FileReader fileReader = new FileReader(f);

        BufferedReader bufferedReader = new BufferedReader(fileReader);

        // Only the first line is used. The line break is dropped, but leading and trailing spaces
        // are kept as part of the password.
        String line = bufferedReader.readLine();
        if(line == null || line.isEmpty())
            throw new Exception("The file " + filename + " did not contain a password. This file must contain the password on the first line");

        fileReader.close();
        return line;
    }

    // Decrypt the encryption key, held under the master password, and store the clear version
    // for use when encrypting/decrypting passwords
    public static void SetEncryptionKeyUnderMaster(String encryptionKeyUnderMaster, boolean useNewVersion) throws Exception
    {
        // MasterPassword must hold the right value before this call. The clear key is stored as
        // base64, the form the AES key helpers take.
        EncryptionKey = DecryptDataWithPassword(encryptionKeyUnderMaster, MasterPassword, useNewVersion);
    }

    // retrieve the clear version of the encryption key
    public static String GetClearEncryptionKey() throws Exception
    {
        return EncryptionKey;
    }

    /**
     * Depends on EncryptionKey having been set by SetEncryptionKeyUnderMaster.
     */
    public static String EncryptPassword(String password) throws Exception
    {
        String clearMasterKey = GetClearEncryptionKey();
        return EncryptDataWithAesKey(clearMasterKey, password);
    }

    /**
     * Depends on EncryptionKey having been set by SetEncryptionKeyUnderMaster.
     */
    public static String DecryptPassword(String encryptedPassword) throws Exception
    {
        String clearMasterKey = GetClearEncryptionKey();
        return DecryptDataWithAesKey(clearMasterKey, encryptedPassword);
    }

    public static String HashString(String val) throws NoSuchAlgorithmException
    {
        // Null or empty input returns "" instead of a digest of empty input.
        if(val == null || val.isEmpty())
            return "";

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Bytes come from the platform default charset, so non-ASCII text can hash differently on
        // hosts with different defaults.
        md.update(val.getBytes());
        return KConvert.BytesToHexStr(md.digest());
    }

    public static String Sha1HashBytes(byte[] val) throws NoSuchAlgorithmException
    {
        // Only null returns "". An empty array is still hashed, unlike in HashString.
        if (val == null)
            return "";

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(val);
        return KConvert.BytesToHexStr(md.digest());
    }

    public static byte[] Sha256HashBytes(byte[] bytes) throws NoSuchAlgorithmException
    {
        // Null or empty input returns null, not "" as in the other two hash helpers.
        if (bytes == null || bytes.length == 0)
            return null;

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bytes);
        return md.digest();
    }

}
