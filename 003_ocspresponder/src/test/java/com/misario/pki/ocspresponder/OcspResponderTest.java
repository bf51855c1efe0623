/*
 * Seeds, before any test, the documents the responder reads. These are settings with the data key
 * under the master password, a software key store, two OCSP configurations with signing
 * certificates issued here, issued and revoked rows for localca1, and a CRL file for the second
 * CA. The timer intervals are an hour, so the set-up calls the three timers itself:
 * configurations, then issued serials, then revocations. Tests send OCSP requests over HTTP and
 * check each answer with Signed against the certificate AddSigner made. Others call the static
 * stores OcspServers, IssuedCerts and RevokedInternalCerts directly, which all tests share.
 */
package com.misario.pki.ocspresponder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.pki.ocspresponder.model.IssuedSerialNumbers;
import com.misario.pki.ocspresponder.model.KeyStoreEntry;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.model.RevokedCert;
import com.misario.pki.ocspresponder.repositories.IssuedSerialNumsRepository;
import com.misario.pki.ocspresponder.repositories.KeyStoreRepository;
import com.misario.pki.ocspresponder.repositories.OcspConfigRepository;
import com.misario.pki.ocspresponder.repositories.RevokedCertsRepository;
import com.misario.pki.ocspresponder.service.IssuedCerts;
import com.misario.pki.ocspresponder.service.OcspServers;
import com.misario.pki.ocspresponder.service.RevokedInternalCerts;
import com.misario.pki.ocspresponder.signers.OcspSigner;
import com.misario.pki.ocspresponder.timers.IssuedCertsTimer;
import com.misario.pki.ocspresponder.timers.OcspConfigTimer;
import com.misario.pki.ocspresponder.timers.RevokedCertsTimer;
import com.misario.pki.ocspresponder.utils.CertUtils;
import com.misario.pki.ocspresponder.utils.Crypto;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The responder's jobs against the in-process MongoDB stand-in, with the documents an admin (and 002) would
 * have made: settings, a SOFTWARE key store, OCSP configurations with signing keys made through EzSign,
 * issued serials and revocations.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"cmmasterpassword=test-master",
		"config.updatecheck.millisecs=3600000", "cert.checkforissued.millisecs=3600000", "cert.checkforrevoked.millisecs=3600000"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OcspResponderTest {

	// Passed explicitly wherever a provider is needed, to read the CSR key and verify responses.
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final MongoServer MONGO = new MongoServer(new MemoryBackend());
	static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();
	// The data key kept in settings under the master password; the first test checks the responder
	// decrypted it back to this exact text.
	static final String AES_KEY = Base64.getEncoder().encodeToString(new byte[32]).replace('A', 'k');

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/certdog");
	}

	@LocalServerPort
	int port;
	// Static so it is ready for the per-class set-up; it holds the CRL file that ocsp2 reads.
	@TempDir
	static Path dir;
	@Autowired
	MongoTemplate mongo;
	@Autowired
	OcspConfigRepository configs;
	@Autowired
	KeyStoreRepository keyStores;
	@Autowired
	IssuedSerialNumsRepository issued;
	@Autowired
	RevokedCertsRepository revoked;
	// The timers are called directly rather than waiting for their schedule.
	@Autowired
	OcspConfigTimer configTimer;
	@Autowired
	IssuedCertsTimer issuedTimer;
	@Autowired
	RevokedCertsTimer revokedTimer;

	// With one test instance per class, these CA keys are made once and shared by all tests.
	KeyPair ca1 = RsaKeys(), ca2 = RsaKeys();
	X509Certificate ca1Cert, ca2Cert, signer1, signer2;
	// The one key store, whose id every configuration names and which OcspServers.AddServer
	// receives.
	KeyStoreEntry keyStore = new KeyStoreEntry();
	// Cut to whole seconds and set an hour back, since OCSP and CRL times carry no milliseconds.
	// For example, 1700000000123 ms becomes 1700000000000 before the hour comes off, so the
	// revocation-time equality checks hold.
	Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000);

	@BeforeAll
	void adminDocuments() throws Exception {
		// Key version 2, with the data key encrypted under test-master, the same password as the
		// cmmasterpassword property.
		mongo.insert(new Document(Map.of("version", "1.0", "encryptionKeyVersion", 2,
				"encryptionKeyUnderMaster", Crypto.EncryptDataWithPassword(AES_KEY, "test-master"))), "settings");
		// Loads these settings before Crypto.EncryptPassword is used below for the key store
		// password and signing keys.
		configTimer.checkForConfigUpdates();

		keyStore.setId("ks1");
		keyStore.setKeyStoreType("SOFTWARE");
		keyStore.setPassword(Crypto.EncryptPassword("keystore-pass"));
		keyStores.save(keyStore);
		// Self-signed: with no issuer, Issue uses the subject as issuer name and signs with the
		// CA's own key.
		ca1Cert = Issue(null, ca1.getPrivate(), "CN=CA One,O=Test", ca1.getPublic(), 1);
		ca2Cert = Issue(null, ca2.getPrivate(), "CN=CA Two", ca2.getPublic(), 1);

		OcspConfig local = Config("ocsp1", ca1Cert, "ECDSA", "SHA-256");
		// Ties ocsp1 to the localca1 rows; a serial with neither an issued nor a revoked row
		// answers unknown.
		local.setLocalCaId("localca1");
		local.setReturnForNotIssued("unknown");
		signer1 = AddSigner(local, ca1);

		Path crl = dir.resolve("ca2.crl");
		// A CRL for the second CA, valid a day, revoking serial 0x77 at revokedAt for cessation of
		// operation.
		JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(ca2Cert, new Date());
		crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		crlBuilder.addCRLEntry(BigInteger.valueOf(0x77), revokedAt, CRLReason.cessationOfOperation);
		Files.write(crl, crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca2.getPrivate())).getEncoded());
		OcspConfig fromCrl = Config("ocsp2", ca2Cert, "RSA", "SHA3-256");
		// Source location 1, with a CRL file name and a one-hour refresh, makes ocsp2 answer from
		// that file.
		fromCrl.setStatusSourceLocation(1);
		fromCrl.setCrlFilename(crl.toString());
		fromCrl.setStatusSourceRefreshSecs(3600);
		signer2 = AddSigner(fromCrl, ca2);

		// Serial 0x10 recorded as issued by localca1, so it answers good.
		IssuedSerialNumbers serial = new IssuedSerialNumbers();
		serial.setLocalCaConfigId("localca1");
		serial.setSerialNumber(BigInteger.valueOf(0x10));
		issued.save(serial);
		RevokedCert revokedCert = new RevokedCert();
		revokedCert.setLocalCaConfigId("localca1");
		// The serial is kept as hex text: "11" is read as 0x11, that is 17, as the checks below
		// expect.
		revokedCert.setSerialNumber("11");
		revokedCert.setReason(CRLReason.keyCompromise);
		revokedCert.setDateRevoked(revokedAt);
		revoked.save(revokedCert);

		// Configurations first so both servers exist, then the issued and revoked rows are loaded
		// into memory.
		configTimer.checkForConfigUpdates();
		issuedTimer.populateIssuedCerts();
		revokedTimer.populateRevokedCerts();
	}

	@Test
	void startsAndTimersLoadConfigurationAndRows() {
		// The master password comes from the property and the data key from the settings document.
		assertEquals("test-master", Crypto.MasterPassword);
		assertEquals(AES_KEY, Crypto.EncryptionKey);
		assertTrue(OcspServers.Loaded());
		assertTrue(OcspServers.GetServer("ocsp1").isReady() && OcspServers.GetServer("ocsp2").isReady());
		assertTrue(IssuedCerts.WasIssued("localca1", BigInteger.valueOf(0x10)));
		assertEquals(CRLReason.keyCompromise, RevokedInternalCerts.GetRevokedInfo("localca1", BigInteger.valueOf(0x11)).getRevocationReason().getValue().intValue());
		assertTrue(mongo.getCollection("logs").countDocuments() > 0);

		// a later revocation with the same time as the newest one loaded
		RevokedCert sameTime = new RevokedCert();
		// The timer's second run must still take a row whose time equals the newest one already
		// loaded.
		sameTime.setLocalCaConfigId("localca1");
		sameTime.setSerialNumber("13");
		sameTime.setDateRevoked(revokedAt);
		revoked.save(sameTime);
		revokedTimer.populateRevokedCerts();
		assertNotNull(RevokedInternalCerts.GetRevokedInfo("localca1", BigInteger.valueOf(0x13)));
	}

	/** Requests look up servers, issued serials and revocations while the timers add to them. */
	@Test
	void lookupsRunWhileTheTimersAddServersSerialsAndRevocations() throws Exception {
		// A serial that only the thread's CAs ca0 to ca1999 record, never localca1.
		BigInteger serial = BigInteger.valueOf(0x99);
		OcspConfig other = Config("other", ca2Cert, "RSA", "SHA-256");
		other.setSigningCertificatePem(Pem(signer2));
		Thread timers = new Thread(() -> {
			try {
				for (int i = 0; i < 2000; i++) {
					IssuedSerialNumbers issuedSerial = new IssuedSerialNumbers();
					issuedSerial.setLocalCaConfigId("ca" + i);
					issuedSerial.setSerialNumber(serial);
					IssuedCerts.AddCerts(List.of(issuedSerial));
					RevokedCert revokedCert = new RevokedCert();
					revokedCert.setLocalCaConfigId("ca" + i);
					revokedCert.setSerialNumber("99");
					revokedCert.setDateRevoked(new Date(0));
					RevokedInternalCerts.AddCerts(List.of(revokedCert));
					// Every hundredth round a server is added and removed again, so the server
					// list changes while lookups run.
					if (i % 100 == 0) {
						OcspServers.AddServer(other, keyStore);
						OcspServers.DeleteServer("other");
					}
				}
			} catch (Exception e) {
				// Wrapped because the lambda cannot throw checked exceptions.
				throw new IllegalStateException(e);
			}
		});
		timers.start();
		// Built with signer1 as issuer, which no configuration serves, so the lookup must keep
		// finding nothing.
		CertificateID notServed = CertId(signer1, 0x99);
		// The main thread keeps looking up until the thread ends; an exception from a concurrent
		// change, or a wrong hit, fails the test.
		while (timers.isAlive()) {
			assertNull(OcspServers.GetServerForRequest(notServed));
			assertFalse(IssuedCerts.WasIssued("localca1", serial));
			assertNull(RevokedInternalCerts.GetRevokedInfo("localca1", serial));
		}
	}

	@Test
	void postAnswersGoodRevokedAndUnknownSignedByTheConfiguredSigner() throws Exception {
		byte[] nonce = {1, 2, 3, 4};
		OCSPReqBuilder request = new OCSPReqBuilder();
		// 0x10 is issued, 0x11 revoked and 0x12 has no row, giving good, revoked and unknown.
		for (int serial : new int[] {0x10, 0x11, 0x12}) {
			request.addRequest(CertId(ca1Cert, serial));
		}
		// a later entry of another issuer: this responder holds no status for it
		request.addRequest(CertId(ca2Cert, 0x11));
		// A non-critical nonce, which comes back because the configuration respects nonces.
		request.setRequestExtensions(new org.bouncycastle.asn1.x509.Extensions(
				new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))));
		// The whole answer is signed by ocsp1's certificate.
		BasicOCSPResp response = Signed(Post(request.build().getEncoded()), signer1);

		SingleResp[] answers = response.getResponses();
		// A null status is good.
		assertNull(answers[0].getCertStatus());
		RevokedStatus revokedStatus = assertInstanceOf(RevokedStatus.class, answers[1].getCertStatus());
		assertEquals(revokedAt, revokedStatus.getRevocationTime());
		assertEquals(CRLReason.keyCompromise, revokedStatus.getRevocationReason());
		assertInstanceOf(UnknownStatus.class, answers[2].getCertStatus());
		assertInstanceOf(UnknownStatus.class, answers[3].getCertStatus());
		assertArrayEquals(nonce, response.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets());
	}

	@Test
	void getAnswersAsPostAndShowsTheStatusPage() throws Exception {
		// a nonce of 0xff bytes puts '/' in the base64, sent URL-encoded (%2F) as RFC 6960 says
		OCSPReqBuilder request = new OCSPReqBuilder().addRequest(CertId(ca1Cert, 0x10)).setRequestExtensions(new org.bouncycastle.asn1.x509.Extensions(
				new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new byte[] {-1, -1, -1, -1, -1, -1}))));
		String b64 = Base64.getEncoder().encodeToString(request.build().getEncoded());
		// The base64 is URL-encoded into the path.
		HttpResponse<byte[]> answer = Get("/ocsp/" + URLEncoder.encode(b64, StandardCharsets.UTF_8));
		assertEquals("application/ocsp-response", answer.headers().firstValue("Content-type").orElseThrow());
		assertNull(Signed(answer.body(), signer1).getResponses()[0].getCertStatus());

		// The same path prefix also serves a text page.
		HttpResponse<byte[]> page = Get("/ocsp/status");
		assertTrue(new String(page.body()).contains("Welcome to the certdog OCSP server"));
	}

	@Test
	void unconfiguredCaIsUnauthorizedAndGarbageIsMalformed() throws Exception {
		// A CA that no configuration knows, with its own key pair.
		X509Certificate other = Issue(null, RsaKeys().getPrivate(), "CN=Other CA", RsaKeys().getPublic(), 1);
		// Status 6 is unauthorized.
		assertEquals(6, new OCSPResp(Post(new OCSPReqBuilder().addRequest(CertId(other, 5)).build().getEncoded())).getStatus());
		// Status 1 is malformed request, since the bytes are not DER.
		assertEquals(1, new OCSPResp(Post("not an OCSP request".getBytes())).getStatus());
	}

	@Test
	void crlFileConfigurationAnswersFromTheCrl() throws Exception {
		// 0x77 is in the CRL and 0x78 is not.
		OCSPReqBuilder request = new OCSPReqBuilder().addRequest(CertId(ca2Cert, 0x77)).addRequest(CertId(ca2Cert, 0x78));
		SingleResp[] answers = Signed(Post(request.build().getEncoded()), signer2).getResponses();
		RevokedStatus revokedStatus = assertInstanceOf(RevokedStatus.class, answers[0].getCertStatus());
		assertEquals(revokedAt, revokedStatus.getRevocationTime());
		assertEquals(CRLReason.cessationOfOperation, revokedStatus.getRevocationReason());
		// A serial absent from the CRL answers good.
		assertNull(answers[1].getCertStatus());
	}

	OcspConfig Config(String id, X509Certificate caCert, String algorithm, String hash) throws Exception {
		// Shared settings; keySize and curveName are both filled, whichever algorithm is given.
		OcspConfig config = new OcspConfig();
		config.setId(id);
		config.setName(id);
		config.setKeyStoreId(keyStore.getId());
		config.setCaCertificatePem(Pem(caCert));
		config.setSignatureAlgorithm(algorithm);
		config.setKeySize("2048");
		config.setCurveName("secp256r1");
		config.setHashAlgorithm(hash);
		config.setNextUpdatePeriodSeconds(3600);
		config.setRespectNonce(true);
		config.setLastUpdateEpoch(1);
		return config;
	}

	/** The signing key is made through EzSign on the config's own channel, as the certificate timer does. */
	X509Certificate AddSigner(OcspConfig config, KeyPair ca) throws Exception {
		// The key pair is made through KEzSign for this configuration and key store, labelled
		// OCSP- plus the id.
		KEzSign ezSign = OcspSigner.CreateEzSignInstance(config, keyStore);
		EzKeyPairAndCsr keyAndCsr = ezSign.generateKeyPairAndCsr("OCSP-" + config.getId(), "CN=OCSP " + config.getId(), null);
		// The public key is read back out of the CSR so the CA here can certify it.
		PublicKey key = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(Base64.getDecoder().decode(keyAndCsr.getB64CsrData()))).setProvider(BC).getPublicKey();
		// Serial 2 under the configuration's CA, signed with that CA's private key.
		X509Certificate cert = Issue(CertUtils.GetCertFromPem(config.getCaCertificatePem()), ca.getPrivate(), "CN=OCSP " + config.getId(), key, 2);
		config.setSigningCertificatePem(Pem(cert));
		// Encrypted so it can be stored in the configuration next to the signing certificate.
		config.setEzSignPrivateKeyData(Crypto.EncryptPassword(keyAndCsr.getEzKeyPair().getKeyPair().getPrivate().getFileContents()));
		// Saved now; the set-up calls the config timer afterwards to load it.
		configs.save(config);
		return cert;
	}

	byte[] Post(byte[] request) throws Exception {
		// Sends the DER request with the OCSP request content type and returns the raw reply
		// bytes.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ocsp"))
				.header("Content-Type", "application/ocsp-request").POST(HttpRequest.BodyPublishers.ofByteArray(request)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	HttpResponse<byte[]> Get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	static BasicOCSPResp Signed(byte[] der, X509Certificate signer) throws Exception {
		OCSPResp response = new OCSPResp(der);
		// Fails the test unless the status is successful and the signature verifies with the
		// signer's public key.
		assertEquals(OCSPResp.SUCCESSFUL, response.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
		assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(signer)));
		return basic;
	}

	static CertificateID CertId(X509Certificate ca, long serial) throws Exception {
		// SHA-1 hashes of the CA's name and public key, plus the serial.
		return new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1), new X509CertificateHolder(ca.getEncoded()), BigInteger.valueOf(serial));
	}

	static X509Certificate Issue(X509Certificate issuer, PrivateKey issuerKey, String subject, PublicKey key, long serial) throws Exception {
		// No issuer means self-signed and the subject doubles as issuer name; otherwise the
		// issuer's encoded subject is copied.
		X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		// Valid from a minute ago to a day ahead, signed with SHA-256 and RSA by the issuer key.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	static String Pem(X509Certificate cert) throws Exception {
		// The MIME encoder wraps the base64 into lines between the PEM header and footer from
		// CertUtils.
		return CertUtils.CERT_HEADER + "\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n" + CertUtils.CERT_FOOTER;
	}

	static KeyPair RsaKeys() {
		try {
			// 2048-bit RSA; failures become unchecked so the method works in field initializers.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
