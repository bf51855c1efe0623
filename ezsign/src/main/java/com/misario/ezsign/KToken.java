/*
 * Builds the key store a channel names and turns key settings into an initialised JCA key
 * generator for those stores. Create reads each setting under the channel's prefix: with prefix
 * "channel.1." the PKCS#11 slot comes from "channel.1.token.pkcs11.slot".
 */
package com.misario.ezsign;

import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;

import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.Properties;

import stubs.cloudkms.CloudKms;

/**
 * Where a channel's keys live: it makes key pairs and signs with them.
 */
abstract class KToken {

	abstract KKeyPair generateKeyPair(String algorithm, String keySize, String curve) throws Exception;

	/** signatureAlgorithm is a JCA name such as "SHA256withRSA". */
	abstract byte[] sign(KObject key, String signatureAlgorithm, byte[] data) throws Exception;

	static KToken Create(String tokenType, Properties props, String prefix, String password) throws Exception {
		// The type must match exactly, case included, and an unknown one throws KEzSignException.
		// An unset property reads as null: the PKCS#11 protection flag then parses as false, and a
		// cloud vault path gets the text "null". Only the PKCS#11 token receives the password.
		switch (tokenType) {
			case "SOFTWARE":
				return new KSoftwareToken();
			case "PKCS11":
				return new KPkcs11Token(props.getProperty(prefix + "token.pkcs11.library"), props.getProperty(prefix + "token.pkcs11.slot"),
						Boolean.parseBoolean(props.getProperty(prefix + "token.pkcs11.useModuleProtection")), password);
			case "AZUREKEYVAULT":
				return new KCloudToken(new CloudKms("azure/" + props.getProperty(prefix + "token.azureKeyVault.keyVault")));
			case "GOOGLEKMS":
				return new KCloudToken(new CloudKms("google/" + props.getProperty(prefix + "token.googleKms.project") + "/"
						+ props.getProperty(prefix + "token.googleKms.location") + "/" + props.getProperty(prefix + "token.googleKms.keyRing")));
			default:
				throw new KEzSignException("Unknown token type: " + tokenType);
		}
	}

	/** The key algorithm a KObject records: "RSA", "ML-DSA-xx" or "EC". */
	static String KeyAlgorithm(String algorithm) {
		// Any name other than "RSA" or one starting "ML-DSA" is taken as EC, so "ECDSA" gives
		// "EC".
		return algorithm.equals("RSA") || algorithm.startsWith("ML-DSA") ? algorithm : "EC";
	}

	static KeyPairGenerator KeyGenerator(String algorithm, String keySize, String curve, Provider provider) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyAlgorithm(algorithm), provider);
		// RSA parses keySize, so a null size throws NumberFormatException. ML-DSA is not
		// initialised because its parameter set is already in the name, such as "ML-DSA-65".
		if (algorithm.equals("RSA")) {
			generator.initialize(Integer.parseInt(keySize));
		} else if (!algorithm.startsWith("ML-DSA")) {
			generator.initialize(new ECGenParameterSpec(curve));
		}
		return generator;
	}
}
