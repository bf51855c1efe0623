package com.misario.pki.acme;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.pki.acme.model.db.AcmeConfig;
import com.misario.pki.acme.model.db.AcmeExternalAccountBindingKey;
import com.misario.pki.acme.model.db.AcmeOrder;
import com.misario.pki.acme.model.db.CertManSettings;
import com.misario.pki.acme.model.db.CertManUser;
import com.misario.pki.acme.repositories.AuthorizationsRepository;
import com.misario.pki.acme.repositories.ChallengesRespository;
import com.misario.pki.acme.repositories.NonceRepository;
import com.misario.pki.acme.repositories.OrdersRepository;
import com.misario.pki.acme.service.AcmeConfigService;
import com.misario.pki.acme.timers.TimerTasks;
import com.misario.pki.acme.utils.Crypto;
import com.sun.net.httpserver.HttpServer;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.Key;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.EllipticCurves;
import org.jose4j.keys.HmacKey;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * The ACME jobs through the real controller, services and timers, against the in-process Mongo
 * stand-in, with the config and settings documents that the API would write.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "cmmasterpassword=" + AcmeServerTest.MASTER)
@DirtiesContext   // its timers would share the static encryption key with AcmeEndToEndTest's context
class AcmeServerTest {
    /**
     * Used both as the context property and to encrypt the settings key, so the service can unlock
     * aesKey; AcmeEndToEndTest passes it to its API process too.
     */
    static final String MASTER = "test-master-password";
    /**
     * The enabled alias without EAB that most tests use.
     */
    static final String ALIAS = "TestCA";
    /**
     * The 32-byte HMAC key stored, encrypted, for kid eab-kid-1; the EAB test also signs with a
     * wrong key of the same length.
     */
    static final byte[] EAB_KEY = "0123456789abcdef0123456789abcdef".getBytes();
    /**
     * Bound when the class loads so its port exists before Spring reads the property.
     */
    static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    static final InetSocketAddress MONGO_ADDR = MONGO.bind();
    /**
     * Token to response body for the http-01 server; tests add an entry before triggering
     * validation.
     */
    static final Map<String, String> SERVED = new ConcurrentHashMap<>();
    static final String HANG = "hang";   // an http-01 answer that comes only after a minute
    /**
     * Fully qualified name with trailing dot to TXT value, as the DNS server looks it up.
     */
    static final Map<String, String> TXT = new ConcurrentHashMap<>();
    /**
     * Null until the first seed, and also the guard that makes seeding run once per JVM.
     */
    static String aesKey;
    /**
     * Non-null once serveHttp01 has started the server.
     */
    static HttpServer web;
    /**
     * Non-null once serveDns has started the server.
     */
    static ServerSocket dns;

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry r) {
        // This context uses the same shared in-memory server.
        r.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDR.getPort() + "/certdog");
    }

    /**
     * One HTTP reply: json holds the parsed body only when it starts with '{', otherwise null.
     */
    record Resp(int status, HttpResponse<String> raw, Map<String, Object> json) {
        String header(String name) { return raw.headers().firstValue(name).orElse(null); }
    }

    @LocalServerPort int port;
    @Autowired MongoTemplate mongo;
    @Autowired AcmeConfigService configService;
    @Autowired TimerTasks timerTasks;
    @Autowired OrdersRepository ordersRepository;
    @Autowired AuthorizationsRepository authorizationsRepository;
    @Autowired ChallengesRespository challengesRespository;
    @Autowired NonceRepository nonceRepository;
    final HttpClient http = HttpClient.newHttpClient();

    /**
     * Builds a config document as the API would store it: the auth token encrypted under aesKey,
     * this test's random port as base URL, both challenge types, one-hour orders, 300-second
     * nonces of 16 bytes (22 characters) and 32-byte tokens (43 characters).
     */
    AcmeConfig config(String alias, boolean enabled, boolean eab) throws Exception {
        AcmeConfig c = new AcmeConfig();
        c.setAlias(alias);
        c.setLastUpdateEpoch(System.currentTimeMillis());
        c.setServiceEnabled(enabled);
        c.setBaseUrl("http://localhost:" + port);
        c.setCertdogApiUrl("http://127.0.0.1:1/certdog/api");
        // Needs aesKey, so config can be called only after seed has generated it.
        c.setCertdogAuthTokenEncrypted(Crypto.EncryptDataWithAesKey(aesKey, "api-token"));
        c.setAllowHttpChallenge(true);
        c.setAllowDnsChallenge(true);
        c.setTermsOfService("https://acme.test/tos");
        c.setCaaIdentities(new String[]{"acme.test"});
        c.setLogProtected(true);
        c.setOrderExpirySeconds(3600);
        c.setNonceExpirySeconds(300);
        c.setNumNonceBytes(16);
        c.setNumChallengeBytes(32);
        c.setExternalAccountBindingRequired(eab);
        c.setStrictPayload(true);
        return c;
    }

    @BeforeEach
    void seed() throws Exception {
        // The MongoDB data outlives each test, so seeding runs once, with aesKey as the guard.
        if (aesKey != null) return;
        aesKey = Crypto.GenerateNewAESKey();
        CertManSettings s = new CertManSettings();
        // Kept only under MASTER, so the service recovers aesKey only with the same master
        // password.
        s.setEncryptionKeyUnderMaster(Crypto.EncryptDataWithPassword(aesKey, MASTER));
        s.setEncryptionKeyVersion(CertManSettings.ENCRYPTION_KEY_VERSION_2);
        mongo.save(s);
        // Three aliases cover the cases: enabled, enabled with EAB required, and disabled.
        mongo.save(config(ALIAS, true, false));
        mongo.save(config("eabca", true, true));
        mongo.save(config("offca", false, false));
        // Owner of the EAB key; its email becomes the new account's contact.
        CertManUser user = new CertManUser();
        user.setId("user-1");
        user.setEmail("eab@acme.test");
        user.setEnabled(true);
        mongo.save(user);
        AcmeExternalAccountBindingKey eab = new AcmeExternalAccountBindingKey();
        eab.setKid("eab-kid-1");
        eab.setAlias("eabca");
        eab.setUserId("user-1");
        eab.setAlgorithm("HS256");
        // The HMAC key is stored as standard Base64 encrypted under aesKey.
        eab.setEncryptedKey(Crypto.EncryptDataWithAesKey(aesKey, Base64.getEncoder().encodeToString(EAB_KEY)));
        mongo.save(eab);
        // Loads the saved configs into the service before any request is made.
        timerTasks.checkForConfigUpdates();
        serveHttp01();
    }

    /** The http-01 answers in SERVED (token to key authorization) on port 80, once per JVM (AcmeEndToEndTest uses it too). */
    static synchronized void serveHttp01() throws java.io.IOException {
        // synchronized plus this check keep one server per JVM even when both test classes call
        // it.
        if (web != null) return;
        // Port 80 is the port http-01 validation fetches from, so the test names must resolve to
        // this machine.
        web = HttpServer.create(new InetSocketAddress(80), 0);
        // A cached pool, so a HANG request sleeping for a minute does not block other tokens'
        // requests.
        web.setExecutor(Executors.newCachedThreadPool());
        web.createContext("/.well-known/acme-challenge/", ex -> {
            // substring(28) drops the 28-character /.well-known/acme-challenge/ prefix, leaving
            // the token.
            String body = SERVED.get(ex.getRequestURI().getPath().substring(28));
            // An interrupt is swallowed and the body is still sent after the sleep.
            if (HANG.equals(body)) try { Thread.sleep(60000); } catch (InterruptedException e) { }
            byte[] b = body == null ? new byte[0] : body.getBytes();
            // For an unknown token, 404 with length -1, which means no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
    }

    /** A DNS server on 127.0.0.1:53 (TCP) with the NS record of acme.test (ns.acme.test. is in the hosts file) and the TXT records in TXT. */
    static synchronized void serveDns() throws Exception {
        // Same guard: one DNS server per JVM.
        if (dns != null) return;
        // Loopback only, and TCP only, which is why the resolver below is switched to TCP.
        dns = new ServerSocket(53, 50, InetAddress.getLoopbackAddress());
        // A virtual thread serves one connection at a time, reading queries until the client
        // closes; the catch belongs to the try inside the outer loop, so an EOF or error ends only
        // that connection and the next one is accepted.
        Thread.startVirtualThread(() -> { while (true) try (Socket s = dns.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                // DNS over TCP prefixes each message with a 2-byte length; the reply reuses the
                // query's id.
                Message query = new Message(in.readNBytes(in.readUnsignedShort())), answer = new Message(query.getHeader().getID());
                Record q = query.getQuestion();
                // QR marks the message as a response, and the question is echoed back in it.
                answer.getHeader().setFlag(Flags.QR);
                answer.addRecord(q, Section.QUESTION);
                if (q.getType() == Type.NS && q.getName().toString().equals("acme.test.")) answer.addRecord(new NSRecord(q.getName(), DClass.IN, 60, Name.fromString("ns.acme.test.")), Section.ANSWER);
                // TTL 60; a name missing from TXT gets an answer with no records.
                if (q.getType() == Type.TXT && TXT.containsKey(q.getName().toString())) answer.addRecord(new TXTRecord(q.getName(), DClass.IN, 60, TXT.get(q.getName().toString())), Section.ANSWER);
                byte[] b = answer.toWire();
                out.writeShort(b.length);
                out.write(b);
            }
        } catch (Exception e) { } });
        // From here on, every dnsjava Lookup in this JVM that has no resolver of its own asks this
        // server.
        SimpleResolver resolver = new SimpleResolver(InetAddress.getLoopbackAddress());
        resolver.setTCP(true);
        Lookup.setDefaultResolver(resolver);
    }

    // ---- client side -------------------------------------------------------------------------

    String dir(String alias, String name) throws Exception {
        // Fetches the directory and reads one URL from it, e.g. newNonce; each call fetches it
        // again.
        return (String) get("http://localhost:" + port + "/acme/" + alias + "/directory").json().get(name);
    }

    Resp send(HttpRequest.Builder b) throws Exception {
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        String body = r.body();
        // Problems and resources are JSON objects; an empty or non-object body gives json null.
        return new Resp(r.statusCode(), r, body.startsWith("{") ? JsonUtil.parseJson(body) : null);
    }

    Resp get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }

    String nonce(String alias) throws Exception {
        // The nonce comes from the Replay-Nonce header of a GET to newNonce, one round trip per
        // signed request.
        return get(dir(alias, "newNonce")).header("Replay-Nonce");
    }

    /**
     * Builds a flattened JWS. With eabKid it is the inner EAB JWS: HS256 with kid set to eabKid.
     * Otherwise alg follows the key type, RS256 or ES256, and the key is named by kid (the account
     * URL) or, when kid is null, embedded as jwk. signingKey is separate from key so tests can
     * sign with a mismatched key.
     */
    String jws(String payload, PublicJsonWebKey key, String kid, String nonce, String url, Key signingKey, String eabKid) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(payload);
        jws.setAlgorithmHeaderValue(eabKid != null ? AlgorithmIdentifiers.HMAC_SHA256
                : key.getKey() instanceof RSAPublicKey ? AlgorithmIdentifiers.RSA_USING_SHA256 : AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        jws.setKey(signingKey);
        if (eabKid != null) jws.setKeyIdHeaderValue(eabKid);
        else if (kid != null) jws.setKeyIdHeaderValue(kid);
        else jws.setJwkHeader(key);
        if (nonce != null) jws.setHeader("nonce", nonce);
        jws.setHeader("url", url);
        // The compact form is header.payload.signature; limit -1 keeps an empty payload part, the
        // POST-as-GET case.
        String[] p = jws.getCompactSerialization().split("\\.", -1);
        // Repacked as flattened JSON with the three base64url parts.
        return "{\"protected\":\"" + p[0] + "\",\"payload\":\"" + p[1] + "\",\"signature\":\"" + p[2] + "\"}";
    }

    Resp post(String url, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/jose+json")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Signs with the key itself and always takes the nonce from ALIAS's directory, so this
     * overload suits ALIAS only; other aliases call jws directly.
     */
    Resp post(String url, String payload, PublicJsonWebKey key, String kid) throws Exception {
        return post(url, jws(payload, key, kid, nonce(ALIAS), url, key.getPrivateKey(), null));
    }

    String newAccount(PublicJsonWebKey key) throws Exception {
        // new-account requests carry the jwk rather than a kid, hence null.
        Resp r = post(dir(ALIAS, "newAccount"), "{\"termsOfServiceAgreed\":true}", key, null);
        assertEquals(201, r.status());
        // The account URL from Location serves as the kid of later requests.
        return r.header("Location");
    }

    /**
     * The type must be the ACME error URN ending in the same name as the title, e.g. badNonce.
     */
    static void assertProblem(Resp r, int status, String title) {
        assertEquals(status, r.status());
        assertEquals("urn:ietf:params:acme:error:" + title, r.json().get("type"));
        assertEquals(title, r.json().get("title"));
    }

    /**
     * A fresh 2048-bit key per call, so each call yields a new account identity.
     */
    static PublicJsonWebKey rsa() throws Exception {
        return RsaJwkGenerator.generateJwk(2048);
    }

    // ---- jobs --------------------------------------------------------------------------------

    @Test
    void startRefusesWithoutMasterPassword() throws Exception {
        // Starts the application in a child JVM with the test classpath but no master password,
        // and expects exit code 1 with the refusal message.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), CertdogAcmeApplication.class.getName(),
                "--server.port=0", "--spring.data.mongodb.uri=mongodb://127.0.0.1:" + MONGO_ADDR.getPort() + "/certdog");
        // Both spellings are removed so neither can supply the password.
        pb.environment().remove("cmmasterpassword");
        pb.environment().remove("CMMASTERPASSWORD");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Reads until the child closes its output, that is, until it exits.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out.contains("No master password was provided"), out);
    }

    @Test
    void configTimerLoadsConfigAndEncryptionKey() throws Exception {
        // Clearing the key shows the timer reloading it from the settings document.
        Crypto.EncryptionKey = null;
        AcmeConfig late = mongo.save(config("LateCA", true, false));
        // LateCA is saved but stays unknown, 404, until the timer runs.
        assertEquals(404, get(dir(ALIAS, "newNonce").replace(ALIAS, "LateCA")).status());
        timerTasks.checkForConfigUpdates();
        assertEquals(aesKey, Crypto.GetClearEncryptionKey());
        // The token decrypts with the reloaded key.
        assertEquals("api-token", configService.getCertdogAuthToken("LateCA"));
        assertEquals(200, get(dir("LateCA", "newNonce")).status());
        // Once the document is removed, the next run must drop the alias too.
        mongo.remove(late);
        timerTasks.checkForConfigUpdates();
        assertNull(configService.getServiceIdFromAlias("LateCA"));
    }

    @Test
    void directoryAnswersPerAlias() throws Exception {
        // The bare alias path serves the directory as well.
        Resp d = get("http://localhost:" + port + "/acme/" + ALIAS);
        assertEquals(200, d.status());
        String base = "http://localhost:" + port + "/acme/" + ALIAS + "/";
        assertEquals(base + "new-acct", d.json().get("newAccount"));
        assertEquals("<" + base + "directory>;rel=\"index\"", d.header("Link"));
        assertEquals(base + "new-order", d.json().get("newOrder"));
        assertEquals(List.of("acme.test"), ((Map<?, ?>) d.json().get("meta")).get("caaIdentities"));
        // Only eabca's meta asks for externalAccountRequired.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) get(base.replace(ALIAS, "eabca") + "directory").json().get("meta")).get("externalAccountRequired"));
        // An unknown alias gets 404 and a disabled one 503, both as problem documents with no ACME
        // error name.
        assertProblem(get(base.replace(ALIAS, "nosuch") + "directory"), 404, "");
        assertProblem(get(base.replace(ALIAS, "offca") + "directory"), 503, "");
        // Replacing ALIAS + "/" turns .../TestCA/ into .../offca, the bare path of the disabled
        // alias.
        assertProblem(get(base.replace(ALIAS + "/", "offca")), 503, "");
    }

    @Test
    void newNonceIsStored() throws Exception {
        Resp r = get(dir(ALIAS, "newNonce"));
        assertEquals(200, r.status());
        // 16 random bytes in base64url without padding: ceil(16 × 4 / 3) = 22 characters.
        assertEquals(22, r.header("Replay-Nonce").length());
        // The nonce is stored, which is what lets a reused nonce be refused later.
        assertTrue(nonceRepository.findAcmeNonceByNonce(r.header("Replay-Nonce")).isPresent());
    }

    @Test
    void newAccountWithRsaAndEcKeysAndOnlyReturnExisting() throws Exception {
        PublicJsonWebKey ec = EcJwkGenerator.generateJwk(EllipticCurves.P256);
        String acct = newAccount(rsa());
        String ecAcct = newAccount(ec);
        // Different keys give different accounts.
        assertNotEquals(acct, ecAcct);
        // onlyReturnExisting finds the account by the header jwk and answers 200 rather than 201.
        Resp again = post(dir(ALIAS, "newAccount"), "{\"onlyReturnExisting\":true}", ec, null);
        assertEquals(200, again.status());
        assertEquals(ecAcct, again.header("Location"));
        assertEquals("valid", again.json().get("status"));
        // The stored key comes back and rebuilds to the same public key.
        assertEquals(ec.getKey(), PublicJsonWebKey.Factory.newPublicJwk((Map<String, Object>) again.json().get("key")).getKey());
        // A fresh key with onlyReturnExisting gets accountDoesNotExist.
        assertProblem(post(dir(ALIAS, "newAccount"), "{\"onlyReturnExisting\":true}", rsa(), null), 400, "accountDoesNotExist");
    }

    @Test
    void externalAccountBindingIsRequiredAndChecked() throws Exception {
        String url = dir("eabca", "newAccount");
        PublicJsonWebKey key = rsa();
        // A request with no externalAccountBinding member at all is refused.
        assertProblem(post(url, jws("{}", key, null, nonce("eabca"), url, key.getPrivateKey(), null)), 400, "externalAccountRequired");
        // First a wrong 32-byte key, then the stored one; the == check below picks the branch by
        // array identity.
        for (byte[] hmac : new byte[][]{"wrong-key-wrong-key-wrong-key-00".getBytes(), EAB_KEY}) {
            // Inner JWS: its payload is the account's public JWK, MACed under kid eab-kid-1, with
            // the outer url and no nonce.
            String eab = jws(key.toJson(), key, null, null, url, new HmacKey(hmac), "eab-kid-1");
            // The outer JWS carries the binding in its payload and is signed by the account key.
            Resp r = post(url, jws("{\"externalAccountBinding\":" + eab + "}", key, null, nonce("eabca"), url, key.getPrivateKey(), null));
            if (hmac == EAB_KEY) {
                assertEquals(201, r.status());
                // The contact is taken from the user who owns the EAB key.
                assertEquals(List.of("eab@acme.test"), r.json().get("contact"));
            } else {
                assertProblem(r, 400, "externalAccountRequired");
                // A wrong MAC gets the same error type, with detail saying it did not validate.
                assertTrue(((String) r.json().get("detail")).contains("did not validate"));
            }
        }
    }

    @Test
    void accountFetchAndDeactivation() throws Exception {
        PublicJsonWebKey key = rsa();
        String acct = newAccount(key);
        // An empty payload is POST-as-GET and returns the account.
        assertEquals("valid", post(acct, "", key, acct).json().get("status"));
        Resp r = post(acct, "{\"status\":\"deactivated\"}", key, acct);
        assertEquals(200, r.status());
        assertEquals("deactivated", r.json().get("status"));
        // A deactivated account can no longer be used and is answered as accountDoesNotExist.
        assertProblem(post(acct, "", key, acct), 400, "accountDoesNotExist");
    }

    Resp newOrder(PublicJsonWebKey key, String acct, String... names) throws Exception {
        StringBuilder ids = new StringBuilder();
        // Builds the dns identifiers array with commas between entries.
        for (String n : names) ids.append(ids.isEmpty() ? "" : ",").append("{\"type\":\"dns\",\"value\":\"").append(n).append("\"}");
        return post(dir(ALIAS, "newOrder"), "{\"identifiers\":[" + ids + "]}", key, acct);
    }

    @Test
    void newOrderWithTwoIdentifiersHasAuthorizationsAndChallenges() throws Exception {
        PublicJsonWebKey key = rsa();
        String acct = newAccount(key);
        Resp order = newOrder(key, acct, "www.acme.test", "mail.acme.test");
        assertEquals(201, order.status());
        assertEquals("pending", order.json().get("status"));
        List<?> authzs = (List<?>) order.json().get("authorizations");
        assertEquals(2, authzs.size());
        // The order stays pending while its authorizations are pending.
        assertEquals("pending", post(order.header("Location"), "", key, acct).json().get("status"));
        // Authorizations keep request order, so index 1 is mail.acme.test.
        Resp authz = post((String) authzs.get(1), "", key, acct);
        assertEquals("mail.acme.test", ((Map<?, ?>) authz.json().get("identifier")).get("value"));
        // Two Link headers: up to the order and index to the directory.
        assertEquals(List.of("<" + order.header("Location") + ">;rel=\"up\"", "<http://localhost:" + port + "/acme/" + ALIAS + "/directory>;rel=\"index\""),
                authz.raw().headers().allValues("Link"));
        List<Map<String, Object>> challs = (List<Map<String, Object>>) authz.json().get("challenges");
        // http-01 comes before dns-01, which the later tests rely on with get(0) and get(1).
        assertEquals(List.of("http-01", "dns-01"), challs.stream().map(c -> c.get("type")).toList());
        // 32 random bytes in base64url: ceil(32 × 4 / 3) = 43 characters.
        assertEquals(43, ((String) challs.get(0).get("token")).length());
    }

    @Test
    void http01ValidatedByTimerMovesOrderToReady() throws Exception {
        PublicJsonWebKey key = EcJwkGenerator.generateJwk(EllipticCurves.P256);
        String acct = newAccount(key);
        Resp order = newOrder(key, acct, "www.acme.test", "mail.acme.test");
        List<String> authzs = (List<String>) order.json().get("authorizations");
        for (String authz : authzs) {
            Map<String, Object> http01 = ((List<Map<String, Object>>) post(authz, "", key, acct).json().get("challenges")).get(0);
            // The key authorization is token + '.' + the account key's thumbprint, served as the
            // http-01 body.
            SERVED.put((String) http01.get("token"), http01.get("token") + "." + key.calculateBase64urlEncodedThumbprint("SHA-256"));
            // Triggering answers processing at once; validation goes on in the background.
            assertEquals("processing", post((String) http01.get("url"), "{}", key, acct).json().get("status"));
            // After the first authorization only, the order must still be pending, with one left.
            if (authz.equals(authzs.get(0))) {
                await().atMost(java.time.Duration.ofSeconds(20)).until(() -> "valid".equals(post(authz, "", key, acct).json().get("status")));
                assertEquals("pending", post(order.header("Location"), "", key, acct).json().get("status"));
            }
        }
        // With both valid the order moves to ready.
        await().atMost(java.time.Duration.ofSeconds(20)).until(() -> "ready".equals(post(order.header("Location"), "", key, acct).json().get("status")));
    }

    @Test
    void failedHttp01MakesOrderInvalidNotReady() throws Exception {
        PublicJsonWebKey key = rsa();
        String acct = newAccount(key);
        Resp order = newOrder(key, acct, "www.acme.test");
        String authz = ((List<String>) order.json().get("authorizations")).get(0);
        Map<String, Object> http01 = ((List<Map<String, Object>>) post(authz, "", key, acct).json().get("challenges")).get(0);
        // Nothing is put in SERVED for this token, so the server answers 404.
        post((String) http01.get("url"), "{}", key, acct);
        await().atMost(java.time.Duration.ofSeconds(20)).until(() -> "invalid".equals(post(authz, "", key, acct).json().get("status")));
        // One invalid authorization makes the whole order invalid.
        assertEquals("invalid", post(order.header("Location"), "", key, acct).json().get("status"));
    }

    @Test
    void authorizationOfAnotherAccountIsNotDeactivated() throws Exception {
        PublicJsonWebKey key = rsa(), other = rsa();
        String acct = newAccount(key), otherAcct = newAccount(other);
        String authz = ((List<String>) newOrder(key, acct, "www.acme.test").json().get("authorizations")).get(0);
        // Another account's deactivation attempt is refused, and the status stays unchanged.
        assertProblem(post(authz, "{\"status\":\"deactivated\"}", other, otherAcct), 400, "");
        assertEquals("pending", post(authz, "", key, acct).json().get("status"));
    }

    @Test
    void http01HostThatNeverAnswersHoldsUpNoOtherChallenge() throws Exception {
        PublicJsonWebKey key = rsa();
        String acct = newAccount(key);
        List<String> authzs = (List<String>) newOrder(key, acct, "www.acme.test", "mail.acme.test").json().get("authorizations");
        for (String authz : authzs) {
            Map<String, Object> http01 = ((List<Map<String, Object>>) post(authz, "", key, acct).json().get("challenges")).get(0);
            // The first host hangs for a minute; the second answers correctly.
            SERVED.put((String) http01.get("token"), authz.equals(authzs.get(0)) ? HANG : http01.get("token") + "." + key.calculateBase64urlEncodedThumbprint("SHA-256"));
            post((String) http01.get("url"), "{}", key, acct);
        }
        // The second must turn valid within 30 s while the first is still hanging, so validations
        // run independently.
        await().atMost(java.time.Duration.ofSeconds(30)).until(() -> "valid".equals(post(authzs.get(1), "", key, acct).json().get("status")));
        // The hanging one already ends invalid, so it was given up before its minute passed.
        assertEquals("invalid", post(authzs.get(0), "", key, acct).json().get("status"));
    }

    @Test
    void dns01ForHostWithoutNsRecordsOfItsOwnAsksItsZonesServers() throws Exception {
        // Starts the DNS server and makes it the default resolver for the rest of the JVM.
        serveDns();
        PublicJsonWebKey key = rsa();
        String acct = newAccount(key);
        String authz = ((List<String>) newOrder(key, acct, "www.acme.test").json().get("authorizations")).get(0);
        Map<String, Object> dns01 = ((List<Map<String, Object>>) post(authz, "", key, acct).json().get("challenges")).get(1);
        // The dns-01 TXT value is the base64url SHA-256 of the key authorization, without padding.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((dns01.get("token") + "." + key.calculateBase64urlEncodedThumbprint("SHA-256")).getBytes());
        // Stored with the trailing dot to match the server's lookup key.
        TXT.put("_acme-challenge.www.acme.test.", Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        post((String) dns01.get("url"), "{}", key, acct);
        // Waits for any final state and then asserts valid, so a failure reports invalid instead
        // of a timeout.
        await().atMost(java.time.Duration.ofSeconds(20)).until(() -> !"pending".equals(post(authz, "", key, acct).json().get("status")));
        assertEquals("valid", post(authz, "", key, acct).json().get("status"));
    }

    @Test
    void finalizeRefusesValidInvalidAndExpiredOrders() throws Exception {
        PublicJsonWebKey key = rsa();
        String acct = newAccount(key);
        CSRBuilder csr = new CSRBuilder();
        csr.addDomain("www.acme.test");
        csr.sign(KeyPairUtils.createKeyPair(2048));
        // The CSR is sent as base64url DER without padding.
        String payload = "{\"csr\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(csr.getEncoded()) + "\"}";
        // Each pass makes a fresh order and forces it through the repository into one state that
        // is not ready.
        for (String status : new String[]{"valid", "invalid", "expired"}) {
            Resp order = newOrder(key, acct, "www.acme.test");
            String location = order.header("Location");
            // The order id is the last path segment of Location.
            AcmeOrder o = ordersRepository.findById(location.substring(location.lastIndexOf('/') + 1)).orElseThrow();
            // For expired, the status stays pending and the expiry is set one second in the past.
            if (status.equals("expired")) o.setExpires(new java.util.Date(System.currentTimeMillis() - 1000));
            else o.setStatus(status);
            ordersRepository.save(o);
            // All three are refused with 403 orderNotReady.
            assertProblem(post((String) order.json().get("finalize"), payload, key, acct), 403, "orderNotReady");
        }
    }

    @Test
    void cleanUpTimersDeleteExpiredNoncesAndOrders() throws Exception {
        // Two nonces, of which only the first is backdated.
        String old = nonce(ALIAS), fresh = nonce(ALIAS);
        var n = nonceRepository.findAcmeNonceByNonce(old).orElseThrow();
        n.setExpires(new java.util.Date(System.currentTimeMillis() - 1000));
        nonceRepository.save(n);
        // Called directly so the test need not wait for it.
        timerTasks.deleteExpiredNonces();
        assertTrue(nonceRepository.findAcmeNonceByNonce(old).isEmpty());
        assertTrue(nonceRepository.findAcmeNonceByNonce(fresh).isPresent());

        PublicJsonWebKey key = rsa();
        String location = newOrder(key, newAccount(key), "www.acme.test").header("Location");
        AcmeOrder order = ordersRepository.findById(location.substring(location.lastIndexOf('/') + 1)).orElseThrow();
        String authzId = order.getAuthorizationIds()[0];
        String[] challIds = authorizationsRepository.findById(authzId).orElseThrow().getChallengeIds();
        order.setExpires(new java.util.Date(System.currentTimeMillis() - 1000));
        ordersRepository.save(order);
        // Deleting an expired order removes its authorizations and challenges too.
        timerTasks.deleteExpiredOrders();
        assertFalse(ordersRepository.existsById(order.getId()));
        assertFalse(authorizationsRepository.existsById(authzId));
        assertFalse(challengesRespository.existsById(challIds[0]));
    }

    @Test
    void badSignatureReusedNonceAndWrongUrlAnswerProblems() throws Exception {
        PublicJsonWebKey key = rsa();
        String url = dir(ALIAS, "newAccount");
        // Signed with a different RSA key than the jwk in the header: 401 badPublicKey.
        assertProblem(post(url, jws("{}", key, null, nonce(ALIAS), url, rsa().getPrivateKey(), null)), 401, "badPublicKey");
        String acct = newAccount(key);
        String nonce = nonce(ALIAS);
        // A nonce is good once: the first request succeeds.
        assertEquals(200, post(acct, jws("", key, acct, nonce, acct, key.getPrivateKey(), null)).status());
        // Reusing it gets badNonce.
        assertProblem(post(acct, jws("", key, acct, nonce, acct, key.getPrivateKey(), null)), 400, "badNonce");
        // The header url names newOrder while the request goes to the account URL: 401
        // unauthorized.
        assertProblem(post(acct, jws("", key, acct, nonce(ALIAS), dir(ALIAS, "newOrder"), key.getPrivateKey(), null)), 401, "unauthorized");
    }
}
