/*
 * Signs through a SunPKCS11 provider built from generated config text and cached per text, so
 * tokens with the same library and slot share one provider. Generated keys are persistent token
 * objects. Each gets a one-off self-signed certificate so the PKCS11 key store will hold it under
 * its label, and signing looks the private key up again by that label.
 */
package com.misario.ezsign;

import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A PKCS#11 HSM through the JDK's SunPKCS11 provider: keys are made on the token as persistent objects
 * labelled "ezsign-<uuid>", and the KObject carries the label. The slot is the PKCS#11 slot id; with module
 * protection the token is opened without a PIN, otherwise the token password is the PIN.
 */
class KPkcs11Token extends KToken {

	/**
	 * Static and concurrent so repeated or parallel construction for one library and slot reuses a
	 * single configured provider, since configure returns a new provider on each call.
	 */
	private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();

	private final Provider provider;
	private final KeyStore keyStore;

	KPkcs11Token(String library, String slot, boolean moduleProtection, String pin) throws Exception {
		// The leading "--" marks inline config text rather than a file path. The templates make
		// generated keys token objects and private keys private and sensitive, so they persist and
		// can't be read out. Slot "2" gives the provider name "SunPKCS11-ezsign2".
		String config = "--name=ezsign" + slot + "\nlibrary=" + library + "\nslot=" + slot
				+ "\nattributes(generate,*,*)={\nCKA_TOKEN=true\n}\nattributes(generate,CKO_PRIVATE_KEY,*)={\nCKA_PRIVATE=true\nCKA_SENSITIVE=true\n}\n";
		provider = PROVIDERS.computeIfAbsent(config, c -> Security.getProvider("SunPKCS11").configure(c));
		keyStore = KeyStore.getInstance("PKCS11", provider);
		// load logs in to the token: with module protection it passes a null PIN, otherwise the
		// token password, which must then be non-null or toCharArray throws.
		keyStore.load(null, moduleProtection ? null : pin.toCharArray());
	}

	@Override
	KKeyPair generateKeyPair(String algorithm, String keySize, String curve) throws Exception {
		// Uses the token's provider, so the pair is generated on the HSM under the attribute
		// templates above.
		KeyPair keyPair = KeyGenerator(algorithm, keySize, curve, provider).generateKeyPair();
		KObject key = new KObject(KeyAlgorithm(algorithm), "ezsign-" + UUID.randomUUID());
		// The key store names a private key only together with a certificate: a self-signed one does
		X500Name name = new X500Name("CN=" + key.getData());
		// The certificate exists only to anchor the key entry, so a fixed SHA-256 is enough to
		// sign it.
		JcaContentSignerBuilder signer = new JcaContentSignerBuilder(KAlgorithmUtils.GetSignatureAlgorithm(key, "SHA-256")).setProvider(provider);
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(), name, keyPair.getPublic()).build(signer.build(keyPair.getPrivate())));
		// Stores the entry under the label with a null password, which works because the PKCS11
		// key store protects entries by the token login.
		keyStore.setKeyEntry(key.getData(), keyPair.getPrivate(), null, new Certificate[] {cert});
		return new KKeyPair(keyPair.getPublic(), key);
	}

	@Override
	byte[] sign(KObject key, String signatureAlgorithm, byte[] data) throws Exception {
		Signature signature = Signature.getInstance(signatureAlgorithm, provider);
		// Looks the key up by label on each call; a label not on the token yields null, and
		// initSign then fails.
		signature.initSign((PrivateKey) keyStore.getKey(key.getData(), null));
		signature.update(data);
		return signature.sign();
	}
}
