/*
 * Builds the Properties that configure a KEzSign signing instance for one OCSP config and its
 * keystore entry. It defines a single channel, "channel.1", named "OCSP-" plus the config id, with
 * the token type, the password, the signature algorithm, the key size or curve, and the hash. It
 * then adds the token settings for Azure Key Vault, Google KMS or PKCS11. Required config values
 * go through ifNull, which turns a missing value into a KEzSignException naming what was absent. A
 * password that cannot be decrypted is also reported as a KEzSignException.
 */
package com.misario.pki.ocspresponder.signers;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.utils.KEncrypt;
import com.misario.pki.ocspresponder.model.KeyStoreEntry;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.utils.Crypto;

import java.util.Properties;

public class OcspSigner {

	public static KEzSign CreateEzSignInstance(OcspConfig config, KeyStoreEntry keyStore) throws KEzSignException {
		// The stored, still-encrypted keystore password is passed to the KEzSign constructor, and
		// the same string serves as the KEncrypt key in CreatePropsFromConfig.
		return new KEzSign(CreatePropsFromConfig(config, keyStore), keyStore.getPassword(), 1);
	}

	private  static String ifNull(String val, String message) throws KEzSignException {
		if (val == null) throw new KEzSignException("Unable to create a signing instance for the OCSP server as " + message);

		return val;
	}
	
	private static Properties CreatePropsFromConfig(OcspConfig config, KeyStoreEntry keyStore) throws KEzSignException {

		Properties ezSignProps = new Properties();

		ezSignProps.setProperty("log.level", "1");
		ezSignProps.setProperty("keyStoreDir", ".");
		ezSignProps.setProperty("channel.1.name", "OCSP-" + ifNull(config.getId(), "ID was empty"));
		ezSignProps.setProperty("channel.1.tokenType", keyStore.getKeyStoreType());

		String encPassword = "";

		// The stored keystore password is decrypted, then re-encrypted with KEncrypt
		try {
			String clearPwd = Crypto.DecryptPassword(keyStore.getPassword());
			// KEncrypt is keyed with the stored password string, not the cleartext, and its output
			// becomes the channel token password.
			KEncrypt enc = new KEncrypt(keyStore.getPassword());
			encPassword = enc.encryptData(clearPwd);
		} catch (Exception e) {
			// Any failure in decrypting or re-encrypting is rethrown with the underlying message
			// appended, so no properties are returned.
			throw new KEzSignException("There was an error decrypting the keystore password. Check" +
					" master password has been set correctly for this server and the correct database is being referenced. " +
					e.getMessage());
		}

		ezSignProps.setProperty("channel.1.token.password", encPassword);
		ezSignProps.setProperty("channel.1.signature.algorithm", ifNull(config.getSignatureAlgorithm(), "the signature algorithm was not provided"));

		// Only the exact value "RSA" requires a key size; every other algorithm string takes the
		// curve branch and must supply a curve name.
		if (config.getSignatureAlgorithm().equals("RSA")) {
			ezSignProps.setProperty("channel.1.signature.keySize", ifNull(config.getKeySize(), "the key length was not provided"));
		} else {
			ezSignProps.setProperty("channel.1.signature.ecc.curve", ifNull(config.getCurveName(), "the EC curve was not provided"));
		}

		ezSignProps.setProperty("channel.1.signature.hash", ifNull(config.getHashAlgorithm(), "the hash algorithm was not provided"));
		ezSignProps.setProperty("channel.1.saveObjectsToDisk", "false");
		ezSignProps.setProperty("channel.1.signature.type", "RAW");

		// Properties rejects null values with a NullPointerException, so a missing vendor field
		// here, which ifNull does not check, fails with that exception. A keystore type outside
		// these three cases adds no token settings.
		switch (keyStore.getKeyStoreType()) {

			case "AZUREKEYVAULT":
				ezSignProps.setProperty("channel.1.token.azureKeyVault.clientId", keyStore.getAzureKeyVaultClientId());
				ezSignProps.setProperty("channel.1.token.azureKeyVault.tenantId", keyStore.getAzureKeyVaultTenantId());
				ezSignProps.setProperty("channel.1.token.azureKeyVault.keyVault", keyStore.getAzureKeyVaultName());
				break;

			case "GOOGLEKMS":

				ezSignProps.setProperty("channel.1.token.googleKms.project", keyStore.getGoogleKmsProject());
				ezSignProps.setProperty("channel.1.token.googleKms.location", keyStore.getGoogleKmsLocation());
				ezSignProps.setProperty("channel.1.token.googleKms.keyRing", keyStore.getGoogleKmsKeyRing());
				ezSignProps.setProperty("channel.1.token.googleKms.jsonCredentialString", keyStore.getGoogleKmsJsonCredentialString());
				break;

			case "PKCS11":
				// Set PKCS11 params
				ezSignProps.setProperty("channel.1.token.pkcs11.useModuleProtection", keyStore.getPkcsllUseModuleProtection() ? "true" : "false");
				ezSignProps.setProperty("channel.1.token.pkcs11.library", keyStore.getPkcs11Library());
				// The slot number is stored as text, because Properties holds only strings.
				ezSignProps.setProperty("channel.1.token.pkcs11.slot", String.valueOf(keyStore.getPkcs11Slot()));
				ezSignProps.setProperty("channel.1.token.pkcs11.model", keyStore.getPkcs11HsmModel());
				break;

		}

		return ezSignProps;

	}

}
