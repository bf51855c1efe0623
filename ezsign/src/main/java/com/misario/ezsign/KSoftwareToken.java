/*
 * Generates BouncyCastle keys and returns the private key as base64 PKCS#8 inside the KObject, so
 * this token stores nothing itself. Signing decodes that text back into a key and signs with the
 * channel's algorithm.
 */
package com.misario.ezsign;

import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;

import java.security.KeyPair;
import java.security.Signature;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Software keys (BouncyCastle): the KObject carries the PKCS#8 private key itself, so the caller keeps it
 * (encrypted) and hands it back for every signature.
 */
class KSoftwareToken extends KToken {

	@Override
	KKeyPair generateKeyPair(String algorithm, String keySize, String curve) throws Exception {
		KeyPair keyPair = KeyGenerator(algorithm, keySize, curve, KEzSign.BC).generateKeyPair();
		// A private key's getEncoded gives its PKCS#8 PrivateKeyInfo DER, the form sign parses
		// back.
		return new KKeyPair(keyPair.getPublic(), new KObject(KeyAlgorithm(algorithm), KConvert.ToBase64String(keyPair.getPrivate().getEncoded())));
	}

	@Override
	byte[] sign(KObject key, String signatureAlgorithm, byte[] data) throws Exception {
		Signature signature = Signature.getInstance(signatureAlgorithm, KEzSign.BC);
		// getPrivateKey picks the key class from the algorithm OID inside the PrivateKeyInfo, so
		// one path serves RSA and EC keys alike.
		signature.initSign(BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(KConvert.B64StringToBytes(key.getData()))));
		signature.update(data);
		return signature.sign();
	}
}
