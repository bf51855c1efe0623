/*
 * Runs the API as a separate Java process from its built jar and the responder inside the test,
 * both on one in-memory MongoDB, then checks an issued certificate through the responder's OCSP
 * endpoint. startApi must run first. It waits for the admin password the API writes to its log,
 * logs in, and keeps the token that Call adds to every later request. The test creates the CA
 * setup and an OCSP configuration through the API, then waits with Await, because the responder
 * sees new data only when its one-second timers next run.
 */
package com.misario.pki.ocspresponder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.repositories.OcspConfigRepository;
import com.misario.pki.ocspresponder.utils.CertUtils;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The responder (in-process) with the API (002's jar as a child process) on one database: an admin adds an OCSP
 * configuration for a local CA, the responder's timers get its signing certificate from the API and follow what the
 * API issues and revokes.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"cmmasterpassword=e2e-master",
		"config.updatecheck.millisecs=1000", "cert.checkforissued.millisecs=1000", "cert.checkforrevoked.millisecs=1000",
		"cert.renewalcheck.millisecs=5000"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OcspEndToEndTest {

	// Bound when the class loads, before Spring reads the URI below; the child process gets the
	// same port and database name.
	static final MongoServer MONGO = new MongoServer(new MemoryBackend());
	static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();
	static final ObjectMapper JSON = new ObjectMapper();

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/certdog");
	}

	@LocalServerPort
	int port;
	@Autowired
	MongoTemplate mongo;
	@Autowired
	OcspConfigRepository configs;

	// token stays null until login succeeds, so the login call itself goes out without an
	// Authorization header.
	Process api;
	String apiUrl, adminPassword, token;

	@BeforeAll
	void startApi() throws Exception {
		// Resolved against the working directory; the assertion stops the class at once if the jar
		// is absent.
		File jar = new File("../002_certman/target/certman-1.0.0.jar");
		assertTrue(jar.isFile(), "the API's jar is built first by the reactor: mvn -B verify from the root");
		int apiPort;
		// Port 0 lets the system choose a free port; the socket is closed before the child starts
		// so the API can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			apiPort = socket.getLocalPort();
		}
		// The child's output and errors both go to this file, which is then searched for the admin
		// password.
		Path log = Files.createTempFile("certman-e2e", ".log");
		// Starts the same java executable that runs the tests, and fails if the process handle
		// cannot report it.
		ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-jar", jar.getPath(),
				"--server.port=" + apiPort, "--spring.data.mongodb.uri=mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/certdog");
		// Same master password as the responder's cmmasterpassword property, as both work on one
		// database.
		builder.environment().put("cmmasterpassword", "e2e-master");
		api = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		apiUrl = "http://127.0.0.1:" + apiPort + "/certdog/api";
		// Returns null, and so keeps Await polling, until the admin password line has been
		// written.
		adminPassword = Await(() -> {
			Matcher m = Pattern.compile("Username: admin Password: (\\S+)").matcher(Files.readString(log));
			return m.find() ? m.group(1) : null;
		});
		// Retried until the API listens and accepts the password; send errors and non-200 answers
		// count as not ready yet.
		token = Await(() -> Call("POST", "/login", Map.of("username", "admin", "password", adminPassword)).get("token").asText());
	}

	@AfterAll
	void stopApi() {
		api.destroy();
	}

	@Test
	void issuedCertificateAnswersGoodThenRevokedWithItsReason() throws Exception {
		// The key store id is reused by the local CA and by the OCSP configuration.
		String keyStore = Call("POST", "/admin/keystores/add", Map.of("name", "soft", "keyStoreType", "SOFTWARE", "password", "KsPass123")).get("id").asText();
		String localCa = Call("POST", "/admin/localca/add", Map.of("keyStoreId", keyStore, "name", "Root", "rootCa", true, "signatureAlgorithm", "RSA",
				"keySize", "2048", "hashAlgorithm", "SHA-256", "subjectDn", "CN=E2E Root,O=Org", "lifetimeInDays", 365, "pathLength", -1)).get("id").asText();
		// Two profiles on the one local CA: serverAuth for the tested certificate, OCSPSigning for
		// the responder's signing certificate.
		String tls = Call("POST", "/admin/localca/profiles/add", Map.of("name", "TLS", "lifetimeInDays", 30, "extendedKeyUsages", List.of("serverAuth"))).get("id").asText();
		String ocsp = Call("POST", "/admin/localca/profiles/add", Map.of("name", "OCSP", "lifetimeInDays", 30, "extendedKeyUsages", List.of("OCSPSigning"))).get("id").asText();
		// Two CAs on the same local CA; the first issues the tested certificate, and the second is
		// the issuerId in the OCSP configuration.
		String issuer = Call("POST", "/admin/ca/local/add", Map.of("caName", "Issuing", "localCaConfigId", localCa, "certProfileId", tls)).get("id").asText();
		String signers = Call("POST", "/admin/ca/local/add", Map.of("caName", "Signers", "localCaConfigId", localCa, "certProfileId", ocsp)).get("id").asText();
		// Written straight to the database: a team authorising both CAs, then set as the admin's
		// only team so the admin may use them.
		ObjectId team = mongo.insert(new Document(Map.of("name", "ocsp-team", "authorisedCas", List.of(issuer, signers))), "teams").getObjectId("_id");
		mongo.getCollection("users").updateOne(new Document("username", "admin"), new Document("$set", new Document("teamsIds", List.of(team.toHexString()))));
		// findValues gathers every caCerts field in the reply; the first PEM of the first one
		// serves as CA certificate for the configuration and the certificate id.
		String caPem = Call("GET", "/admin/ca", null).findValues("caCerts").getFirst().get(0).asText();
		X509Certificate caCert = CertUtils.GetCertFromPem(caPem);
		// The responder gets the admin credentials and the signers CA id, along with the key
		// settings for its ECDSA secp256r1 signing key.
		Map<String, Object> config = Map.ofEntries(Map.entry("name", "e2e"), Map.entry("certdogUrl", apiUrl), Map.entry("certdogUsername", "admin"),
				Map.entry("certdogPassword", adminPassword), Map.entry("issuerId", signers),
				Map.entry("keyStoreId", keyStore), Map.entry("localCaId", localCa), Map.entry("caCertificatePem", caPem),
				Map.entry("signatureAlgorithm", "ECDSA"), Map.entry("curveName", "secp256r1"), Map.entry("hashAlgorithm", "SHA-256"),
				Map.entry("autoRenewSigningCert", true), Map.entry("signingCertRenewPercentBeforeExpiry", 10),
				Map.entry("nextUpdatePeriodSeconds", 600), Map.entry("returnForNotIssued", "unknown"));
		String configId = Call("POST", "/admin/ocsp/add", config).get("id").asText();

		// the certificate timer logs in to the API, gets the signing certificate and stores it
		OcspConfig stored = Await(() -> {
			OcspConfig c = configs.findById(configId).orElseThrow();
			return c.getSigningCertificatePem() == null ? null : c;
		});
		X509Certificate signer = CertUtils.GetCertFromPem(stored.getSigningCertificatePem());

		KeyPair key = OcspResponderTest.RsaKeys();
		// A PKCS#10 request for CN=host.e2e, signed with its own key and sent as base64 DER.
		String csr = Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=host.e2e"), key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded());
		JsonNode issued = Call("POST", "/certs/requestp10", Map.of("issuerId", issuer, "csr", csr));
		BigInteger serial = CertUtils.GetCertFromPem(issued.get("pemCert").asText()).getSerialNumber();
		// Identifies the certificate by SHA-1 hashes of the CA's name and key plus the serial.
		CertificateID certId = new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1), new X509CertificateHolder(caCert.getEncoded()), serial);

		// good once the responder has loaded the serial the API recorded (not-issued serials answer unknown here)
		assertTrue(Await(() -> "good".equals(Status(certId, signer)) ? true : null));

		// Revoked through the API; the responder learns of it on a later revoked-certificates
		// timer run.
		Call("POST", "/certs/revoke", Map.of("certId", issued.get("id").asText(), "reason", "key compromise"));
		RevokedStatus revoked = Await(() -> Status(certId, signer) instanceof RevokedStatus r ? r : null);
		// The reason text given at revoke comes back as the keyCompromise code.
		assertEquals(CRLReason.keyCompromise, revoked.getRevocationReason());
	}

	/** The status in the responder's answer, checked to be signed by the signing certificate; "good" for good. */
	Object Status(CertificateID certId, X509Certificate signer) throws Exception {
		// A new client per call; the body is the DER of a one-entry OCSP request.
		byte[] answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ocsp"))
				.POST(HttpRequest.BodyPublishers.ofByteArray(new OCSPReqBuilder().addRequest(certId).build().getEncoded())).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		// Signed fails the test unless the response is successful and verifies with the signer's
		// key; only the first entry is read.
		CertificateStatus status = OcspResponderTest.Signed(answer, signer).getResponses()[0].getCertStatus();
		// Bouncy Castle reports good as a null status, and Await reads null as not yet, so good is
		// returned as a string.
		return status == null ? "good" : status;
	}

	JsonNode Call(String method, String path, Object body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl + path)).header("Content-Type", "application/json");
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		// A null body sends none, as for GET; anything else goes as JSON.
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Any status but 200 fails with method, path and body in the message; inside Await that
		// failure is retried until the deadline.
		assertEquals(200, response.statusCode(), method + " " + path + " " + response.body());
		return JSON.readTree(response.body());
	}

	/** The API starts and the responder's timers run in the background: tries until an answer comes (60 s at most). */
	static <T> T Await(Callable<T> what) throws Exception {
		// Tries every 300 ms for up to 60 s, about 200 attempts.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(300)) {
			try {
				T result = what.call();
				if (result != null) {
					return result;
				}
			} catch (Exception | AssertionError e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			// Reached when every answer stayed null past the deadline.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer in 60 s");
			}
		}
	}
}
