package com.misario.ezsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.nio.file.Path;
import java.security.Signature;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KEzSignTest {

	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	@TempDir
	static Path kmsDir;

	static Properties Channel(String tokenType, String algorithm, String keySize, String curve, String hash) throws Exception {
		Properties p = new Properties();
		p.setProperty("channel.1.name", "OCSP-1");
		p.setProperty("channel.1.tokenType", tokenType);
		p.setProperty("channel.1.token.password", new KEncrypt("stored-pw").encryptData("pin"));
		p.setProperty("channel.1.signature.algorithm", algorithm);
		if (keySize != null) p.setProperty("channel.1.signature.keySize", keySize);
		if (curve != null) p.setProperty("channel.1.signature.ecc.curve", curve);
		p.setProperty("channel.1.signature.hash", hash);
		p.setProperty("channel.1.token.azureKeyVault.keyVault", "vault1");
		return p;
	}

	/** The CSR is signed by the new key, and the key rebuilt from its string makes standard X.509 signatures. */
	@ParameterizedTest
	@CsvSource({"SOFTWARE,RSA,2048,,SHA-256", "SOFTWARE,ECDSA,,secp256r1,SHA3-256", "SOFTWARE,ML-DSA-65,,,SHA-512",
			"AZUREKEYVAULT,ECDSA,,secp384r1,SHA-384"})
	void keyStringRebuildsTheKeyThatSigns(String tokenType, String algorithm, String keySize, String curve, String hash) throws Exception {
		System.setProperty("cloudkms.dir", kmsDir.toString());
		KEzSign ezSign = new KEzSign(Channel(tokenType, algorithm, keySize, curve, hash), "stored-pw", 1);
		EzKeyPairAndCsr keyAndCsr = ezSign.generateKeyPairAndCsr("OCSP-1", "CN=responder", null);

		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(KConvert.B64StringToBytes(keyAndCsr.getB64CsrData()))).setProvider(BC);
		assertEquals("CN=responder", csr.getSubject().toString());
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo())));

		KObject key = new KObject(keyAndCsr.getEzKeyPair().getKeyPair().getPrivate().getFileContents());
		byte[] data = "tbsResponseData".getBytes();
		byte[] signature = new KEzSign(Channel(tokenType, algorithm, keySize, curve, hash), "stored-pw", 1)
				.signData("1", "OCSP-1", data, false, key, KAlgorithmUtils.GetInternalIdFromString(hash));

		Signature verifier = Signature.getInstance(KAlgorithmUtils.GetSignatureAlgorithm(key, hash), BC);
		verifier.initVerify(csr.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void kEncryptRoundTripsOnlyUnderTheSameKey() throws Exception {
		String encrypted = new KEncrypt("key-one").encryptData("token pin é");
		assertEquals("token pin é", new KEncrypt("key-one").decryptData(encrypted));
		assertThrows(Exception.class, () -> new KEncrypt("key-two").decryptData(encrypted));
		assertThrows(KEzSignException.class, () -> new KEzSign(Channel("SOFTWARE", "RSA", "2048", null, "SHA-256"), "key-two", 1));
	}
}
