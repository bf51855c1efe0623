/*
 * Drives a full issuance and revocation with the acme4j client against this service, which in turn
 * calls a separately launched API process that signs with a local CA. Both processes use one
 * in-memory MongoServer bound once per JVM, so what the API writes (the ACME config, its
 * encryption key) reaches this service after a config timer run. startApi does its work before the
 * first test only, guarded by the static api field, and stopApi ends that process after the last
 * test. The tests share AcmeServerTest's http-01 server on port 80, its SERVED map and the static
 * Crypto.EncryptionKey.
 */
package com.misario.pki.acme;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.acme.timers.TimerTasks;
import com.misario.pki.acme.utils.Crypto;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.RevocationReason;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeServerException;
import org.shredzone.acme4j.util.KeyPairUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A real ACME client (acme4j) against this service, which gets its certificates from the real API
 * (002's jar, packaged by the reactor before these tests) on a local CA; both share the in-process
 * Mongo stand-in. The API is set up through its routes as an administrator would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "cmmasterpassword=" + AcmeServerTest.MASTER)
@DirtiesContext
class AcmeEndToEndTest {
    /**
     * Bound when the class loads, before the Spring context starts, so both the property source
     * and the API's command line can take its port.
     */
    static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    static final InetSocketAddress MONGO_ADDR = MONGO.bind();
    /**
     * Static so the launched process outlives each per-test instance; null means the API has not
     * been started yet.
     */
    static Process api;
    /**
     * Filled once by startApi: apiUrl is the API root, admin its bearer token, caCert the issuer
     * certificate as text, and teamId the team the ACME service was mapped to.
     */
    static String apiUrl, admin, caCert, teamId;

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry r) {
        // Points this service's MongoDB at the shared in-memory server before the context starts.
        r.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDR.getPort() + "/certdog");
    }

    @LocalServerPort int port;
    @Autowired TimerTasks timerTasks;
    final HttpClient http = HttpClient.newHttpClient();
    final ObjectMapper json = new ObjectMapper();

    /**
     * Sends JSON to the API with the admin token once one exists, fails the test on any status but
     * 200, and returns the parsed body, or null for an empty body such as a DELETE reply.
     */
    JsonNode call(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(apiUrl + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (admin != null) b.header("Authorization", "Bearer " + admin);
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        return r.body().isEmpty() ? null : json.readTree(r.body());
    }

    @BeforeEach
    void startApi() throws Exception {
        // Later tests reuse the process, the admin token and the configured service.
        if (api != null) return;
        int apiPort;
        // Port 0 picks a free port, which is released at once so the API can bind it.
        try (ServerSocket s = new ServerSocket(0)) { apiPort = s.getLocalPort(); }
        Path log = Path.of("target/e2e-api.log");
        // Starts the API with the same java binary that runs the tests, writing all its output to
        // the log read below.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-Dlog4j.configurationFile=" + Path.of("../config/log4j2.xml").toUri(), "-jar", "../002_certman/target/certman-1.0.0.jar",
                "--server.port=" + apiPort, "--spring.data.mongodb.uri=mongodb://127.0.0.1:" + MONGO_ADDR.getPort() + "/certdog");
        // Both processes must use the same master password, under which the encryption key they
        // both read is kept.
        pb.environment().put("cmmasterpassword", AcmeServerTest.MASTER);
        api = pb.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Matcher m = Pattern.compile("Username: admin Password: (\\S+)").matcher("");
        // Polls for up to 120 × 0.5 s = 60 s and fails at once, showing the log, if the process
        // dies.
        for (int i = 0; i < 120 && !m.find(); i++) {   // printed once the API has started
            assertTrue(api.isAlive(), Files.readString(log));
            Thread.sleep(500);
            // reset loads the whole log again, so each find scans it from the start.
            m = m.reset(Files.readString(log));
        }
        // find(0) rescans from the start: after a timeout it fails the test with the log, and on
        // success it sets group(1).
        assertTrue(m.find(0), Files.readString(log));
        apiUrl = "http://127.0.0.1:" + apiPort + "/certdog/api";
        // admin is still null here, so the login call carries no Authorization header.
        admin = call("POST", "/login", "{\"username\":\"admin\",\"password\":\"" + m.group(1) + "\"}").get("token").asText();

        // A local CA issuer, then the ACME service on it, as the README does it
        String ks = call("POST", "/admin/keystores/add", "{\"name\":\"soft\",\"keyStoreType\":\"SOFTWARE\",\"password\":\"KsPass123\"}").get("id").asText();
        // Each step takes the id from the one before: key store, root CA on it, a 90-day TLS
        // profile, then an issuer combining CA and profile.
        String ca = call("POST", "/admin/localca/add", "{\"keyStoreId\":\"" + ks + "\",\"name\":\"Root\",\"rootCa\":true,\"signatureAlgorithm\":\"RSA\","
                + "\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-256\",\"subjectDn\":\"CN=E2E Root CA,O=Org,C=GB\",\"lifetimeInDays\":3650,\"pathLength\":-1}").get("id").asText();
        String profile = call("POST", "/admin/localca/profiles/add", "{\"name\":\"TLS\",\"lifetimeInDays\":90,\"keyUsages\":[\"digitalSignature\"],"
                + "\"extendedKeyUsages\":[\"serverAuth\"]}").get("id").asText();
        JsonNode issuer = call("POST", "/admin/ca/local/add", "{\"caName\":\"Issuing CA\",\"localCaConfigId\":\"" + ca + "\",\"certProfileId\":\"" + profile + "\"}");
        // The issuer's first CA certificate, compared later with the chain's second element.
        caCert = issuer.get("caCerts").get(0).asText();
        // Registers the ACME service under alias e2e, with this service's random port as base URL;
        // autoGenerateUserAndTeam has the API create a team, whose id is kept to check ownership
        // of issued certificates.
        teamId = call("POST", "/admin/acme/add", "{\"name\":\"E2E\",\"alias\":\"e2e\",\"certdogIssuerId\":\"" + issuer.get("id").asText() + "\",\"certdogApiUrl\":\""
                + apiUrl + "\",\"baseUrl\":\"http://localhost:" + port + "\",\"autoGenerateUserAndTeam\":true,\"serviceEnabled\":true}").get("certdogTeamId").asText();
        Crypto.EncryptionKey = null;   // the API made its own
        // Loads the new config and, with the key cleared, the key the API stored, so the e2e
        // directory answers straight away.
        timerTasks.checkForConfigUpdates();
        // http-01 answers come from AcmeServerTest.SERVED; the server is created only once per
        // JVM.
        AcmeServerTest.serveHttp01();
    }

    @AfterAll
    static void stopApi() throws Exception {
        // Clears the static key so a later context in this JVM loads its own instead of the API's.
        Crypto.EncryptionKey = null;
        // waitFor blocks until the API process has exited.
        if (api != null) { api.destroy(); api.waitFor(); }
    }

    /**
     * Runs the whole client flow for the names with a fresh account key: publishes each http-01
     * key authorization in SERVED before triggering it, waits up to 30 s each for valid, ready and
     * valid again, then returns the issued certificate.
     */
    Certificate issue(String... names) throws Exception {
        Session session = new Session("http://localhost:" + port + "/acme/e2e/directory");
        Account account = new AccountBuilder().agreeToTermsOfService().useKeyPair(KeyPairUtils.createKeyPair(2048)).create(session);
        Order order = account.newOrder().domains(names).create();
        for (Authorization auth : order.getAuthorizations()) {
            Http01Challenge challenge = auth.findChallenge(Http01Challenge.class).orElseThrow();
            AcmeServerTest.SERVED.put(challenge.getToken(), challenge.getAuthorization());
            challenge.trigger();
            assertEquals(Status.VALID, auth.waitForCompletion(Duration.ofSeconds(30)));
        }
        assertEquals(Status.READY, order.waitUntilReady(Duration.ofSeconds(30)));
        order.execute(KeyPairUtils.createKeyPair(2048));   // acme4j's CSR has an empty subject
        assertEquals(Status.VALID, order.waitForCompletion(Duration.ofSeconds(30)));
        return order.getCertificate();
    }

    /**
     * Finds the API's record of a certificate by its serial written with BigInteger.toString(16),
     * lower-case hex without leading zeros; null when none matches.
     */
    JsonNode apiCert(X509Certificate cert) throws Exception {
        for (JsonNode c : call("GET", "/certs", null)) {
            if (c.get("serialNumber").asText().equals(cert.getSerialNumber().toString(16))) return c;
        }
        return null;
    }

    @Test
    void clientGetsCertificateFromLocalCaThroughApi() throws Exception {
        Certificate cert = issue("www.acme.test", "mail.acme.test");
        List<X509Certificate> chain = cert.getCertificateChain();
        assertEquals(2, chain.size());
        // The second chain element must equal the issuer certificate the API reported, parsed from
        // its text.
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(caCert.getBytes())), chain.get(1));
        // verify throws unless the leaf was signed by the issuer's key.
        chain.get(0).verify(chain.get(1).getPublicKey());
        // Type 2 is dNSName, and the SANs must keep the order of the requested names.
        assertEquals(List.of(List.of(2, "www.acme.test"), List.of(2, "mail.acme.test")), List.copyOf(chain.get(0).getSubjectAlternativeNames()));
        JsonNode inApi = apiCert(chain.get(0));
        // The API filed the certificate under the team created with the service.
        assertEquals(teamId, inApi.get("teamId").asText());
        assertFalse(inApi.get("revoked").asBoolean());
    }

    @Test
    void clientRevokesCertificateOnceThenAlreadyRevokedAndApiErrorsAreErrors() throws Exception {
        Certificate issued = issue("www.acme.test");
        X509Certificate cert = issued.getCertificate();
        // Revokes with a reason under the account key; the API must record the reason as text.
        issued.revoke(RevocationReason.KEY_COMPROMISE);
        JsonNode inApi = apiCert(cert);
        assertTrue(inApi.get("revoked").asBoolean());
        assertEquals("key compromise", inApi.get("revocationReason").asText());
        // A second revocation must be answered with alreadyRevoked, not success.
        AcmeServerException again = assertThrows(AcmeServerException.class, () -> issued.revoke());
        assertEquals(URI.create("urn:ietf:params:acme:error:alreadyRevoked"), again.getType());

        // Any other refusal by the API is passed on, not answered as a revocation
        call("DELETE", "/certs/" + inApi.get("id").asText(), null);
        AcmeServerException gone = assertThrows(AcmeServerException.class, () -> issued.revoke());
        // The API's own message must reach the client inside the problem.
        assertTrue(gone.getMessage().contains("Could not locate certificate"), gone.getMessage());
    }
}
