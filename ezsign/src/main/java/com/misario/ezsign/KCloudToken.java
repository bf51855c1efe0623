/*
 * Keeps keys inside a CloudKms service. Key generation asks the service to create a key from a
 * generator built here and returns the key's name in the KObject. Signing passes that name back
 * with the signature algorithm and data, so the private key is never held in this process.
 */
package com.misario.ezsign;

import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;

import stubs.cloudkms.CloudKms;

/**
 * A cloud key service (Azure Key Vault, Google Cloud KMS), here the stubs/cloud-kms stand-in: the key stays
 * in the service and the KObject carries its name.
 */
class KCloudToken extends KToken {

	private final CloudKms kms;

	KCloudToken(CloudKms kms) {
		this.kms = kms;
	}

	@Override
	KKeyPair generateKeyPair(String algorithm, String keySize, String curve) throws Exception {
		String name = kms.createKey(KeyGenerator(algorithm, keySize, curve, KEzSign.BC));
		return new KKeyPair(kms.getPublicKey(name), new KObject(KeyAlgorithm(algorithm), name));
	}

	@Override
	byte[] sign(KObject key, String signatureAlgorithm, byte[] data) throws Exception {
		return kms.sign(key.getData(), signatureAlgorithm, data);
	}
}
