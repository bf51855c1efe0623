/*
 * Tests SCEP server configurations end to end through the admin REST routes, the repositories, the
 * timer task, and the secret and trusted-certificate services. A per-class lifecycle lets
 * makeIssuer run once as an instance method and keep the admin token, issuer id and generator id
 * in fields that every test reuses. Each test adds its servers through add and body, which share
 * one JSON template pointing both certificate and RA issuance at the same local issuer, and
 * deletes what it adds so later tests see a known set. The timer tests remove any stored
 * checkScepServers task lock before invoking the timer method themselves.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.lock.TaskLock;
import com.misario.pki.certman.model.scep.ScepConfig;
import com.misario.pki.certman.model.scep.api.ScepSecretApi;
import com.misario.pki.certman.model.scep.api.ScepTrustedCertApi;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.ApiTokenRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.RevokedApiTokenRepository;
import com.misario.pki.certman.repositories.ScepConfigRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ScepSecretService;
import com.misario.pki.certman.service.ScepTrustedCertService;
import com.misario.pki.certman.timers.GlobalAppTimerTasks;
import com.misario.pki.certman.utils.CertUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpMethod;
import org.springframework.web.server.ResponseStatusException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SCEP server configurations on a local CA issuer: what an add makes, the admin routes, and the renewal timer. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScepConfigTest extends ApiTestBase {

    @Autowired ScepConfigRepository configs;
    @Autowired ApiTokenRepository apiTokens;
    @Autowired RevokedApiTokenRepository revokedTokens;
    @Autowired CertificateRepository certificates;
    @Autowired LocalUserRepository users;
    @Autowired TeamsRepository teams;
    /**
     * The timer tests call its checkScepServers method directly instead of waiting for it to fire.
     */
    @Autowired GlobalAppTimerTasks globalTimers;
    @Autowired ScepSecretService secrets;
    @Autowired ScepTrustedCertService trustedCerts;

    /**
     * Written once in makeIssuer and only read afterwards: the admin's login token, the local
     * issuer's id and the CSR generator's id.
     */
    String admin, issuer, generator;

    @BeforeAll
    void makeIssuer() throws Exception {
        newUser("scepadmin", "adminPw1", LocalUserGroups.ADMIN_GROUP);
        admin = login("scepadmin", "adminPw1");
        // Each POST returns the new object's id, which the next one needs, so the order is fixed:
        // the CA is built on this software keystore, and the issuer below joins that CA to the
        // 30-day profile.
        String keyStore = ok(HttpMethod.POST, "/admin/keystores/add", admin, "{\"name\":\"scep-soft\",\"keyStoreType\":\"SOFTWARE\",\"password\":\"ksPass1\"}", 200).get("id").asText();
        String ca = ok(HttpMethod.POST, "/admin/localca/add", admin, "{\"name\":\"scep-root\",\"keyStoreId\":\"" + keyStore + "\",\"lifetimeInDays\":3650,\"rootCa\":true,"
                + "\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-256\",\"subjectDn\":\"CN=Scep Root\",\"pathLength\":-1}", 200).get("id").asText();
        String profile = ok(HttpMethod.POST, "/admin/localca/profiles/add", admin, "{\"name\":\"scep-ra\",\"lifetimeInDays\":30,\"keyUsages\":[\"digitalSignature\",\"keyEncipherment\"]}", 200).get("id").asText();
        issuer = ok(HttpMethod.POST, "/admin/ca/local/add", admin, "{\"caName\":\"scep-issuer\",\"localCaConfigId\":\"" + ca + "\",\"certProfileId\":\"" + profile + "\"}", 200).get("id").asText();
        // The generator stands apart from the CA chain; its id becomes raCsrGenId in every add
        // body.
        generator = ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"scep-rsa\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-256\"}", 200).get("id").asText();
    }

    /** Other test classes count certificates and generators. */
    @AfterAll
    void removeWhatWasMade() throws Exception {
        // Keystores, certificates, requests and SCEP configs made here are emptied by collection,
        // while the generator goes through its delete route, which needs the admin token still
        // valid.
        removeAll("certificates", "certificaterequests", "certkeystores", "scepconfigs");
        ok(HttpMethod.DELETE, "/admin/generators/" + generator, admin, null, 200);
    }

    @Test
    void addMakesUserTokenAndRaCertAndDeleteRevokesThem() throws Exception {
        // The add reply carries the ids of the new server, its user, team, token and RA
        // certificate, plus the RA certificate itself.
        JsonNode added = add("scep-crud", "scepcrud", "CN=Scep RA,O=Scep");
        String id = added.get("id").asText();
        // With autoCreateUserDetails true, the add created a user whose name starts with a prefix
        // built from the server name.
        assertTrue(users.findById(added.get("userId").asText()).orElseThrow().getUsername().startsWith("SCEPUser-scep-crud-"));
        // The team lists the issuer twice because body passes the same id as both certIssuerId and
        // raIssuerId.
        assertArrayEquals(new String[]{issuer, issuer}, teams.findById(added.get("teamId").asText()).orElseThrow().getAuthorisedCas());
        String token = token(id);
        // The decrypted token works as a bearer credential on an ordinary route right away.
        assertEquals(200, status(HttpMethod.GET, "/certs", token, null));

        // The RA certificate and its (encrypted) key belong together
        X509Certificate ra = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(added.get("raCert").asText())));
        // raCert is base64 DER; the subject keeps the DN exactly as the body sent it.
        assertEquals("CN=Scep RA,O=Scep", CertUtils.GetSubjectDn(ra));
        // The stored key is encrypted text; decrypting it yields base64 of a PKCS#8 RSA private
        // key.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Crypto.DecryptPassword(configs.findById(id).orElseThrow().getEncryptedRaKey()))));
        // Signing one byte with the private key and verifying it with the certificate's public key
        // proves the two form a pair; a mismatched key would make verify return false.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(new byte[]{1});
        byte[] signed = signature.sign();
        signature.initVerify(ra);
        signature.update(new byte[]{1});
        assertTrue(signature.verify(signed));

        // findValuesAsText gathers every id field at any depth of the listing.
        assertTrue(ok(HttpMethod.GET, "/admin/scep", admin, null, 200).findValuesAsText("id").contains(id));
        ObjectNode config = (ObjectNode) ok(HttpMethod.GET, "/admin/scep/" + id, admin, null, 200);
        // The read reply comes back with encryptedRaKey blanked, yet the whole node is sent back
        // on the PATCH below.
        assertEquals("", config.get("encryptedRaKey").asText());
        // Both renew flags on one PATCH, so both the token id and the RA certificate id must
        // change in the reply.
        config.put("name", "scep-crud2").put("renewTokenNow", true).put("renewRaNow", true);
        JsonNode updated = ok(HttpMethod.PATCH, "/admin/scep/" + id, admin, config.toString(), 200);
        assertEquals("scep-crud2", updated.get("name").asText());
        assertNotEquals(added.get("tokenId"), updated.get("tokenId"));
        assertNotEquals(added.get("raCertId"), updated.get("raCertId"));

        // Read after the PATCH because renewal replaced the token taken at the start.
        String newToken = token(id);
        ok(HttpMethod.DELETE, "/admin/scep/" + id, admin, null, 200);
        // Deleting the server makes even the latest token answer 401.
        assertEquals(401, status(HttpMethod.GET, "/certs", newToken, null));
        assertTrue(certificates.findById(updated.get("raCertId").asText()).orElseThrow().getRevoked());
        // revoked by its X.509 reason name, cessationOfOperation
        assertEquals(5, mongo.getCollection("localcarevokedcerts").find(new org.bson.Document("certId", updated.get("raCertId").asText())).first().get("reason"));
        // Once deleted, reading the server answers 422 rather than 404.
        assertEquals(422, status(HttpMethod.GET, "/admin/scep/" + id, admin, null));
    }

    /**
     * A name already taken, or an RA DN the CA refuses, fails the add after its token was minted: that token is revoked.
     * An add refused for naming a team, user and RA certificate leaves them.
     */
    @Test
    void failedAddsUndoOnlyWhatTheyMade() throws Exception {
        String kept = add("scep-taken", "sceptaken", "CN=Taken RA").get("id").asText();
        ScepConfig keptConfig = configs.findById(kept).orElseThrow();
        // The body's single opening brace is replaced to prepend the kept server's team, user and
        // RA certificate ids; this add is refused with 422.
        assertEquals(422, status(HttpMethod.POST, "/admin/scep/add", admin, body("scep-named", "scepnamed", "CN=Named RA").replace("{", "{\"teamId\":\""
                + keptConfig.getTeamId() + "\",\"userId\":\"" + keptConfig.getUserId() + "\",\"raCertId\":\"" + keptConfig.getRaCertId() + "\",")));
        // The refusal leaves everything the kept server owns in place.
        assertTrue(teams.existsById(keptConfig.getTeamId()) && users.existsById(keptConfig.getUserId()) && certificates.existsById(keptConfig.getRaCertId()));
        // Reusing the kept server's name is refused even with another alias and DN.
        assertEquals(422, status(HttpMethod.POST, "/admin/scep/add", admin, body("scep-taken", "other", "CN=Other RA")));
        // An RA DN that is not a DN is refused.
        assertEquals(422, status(HttpMethod.POST, "/admin/scep/add", admin, body("scep-bad", "scepbad", "not a DN")));
        // Example: the kept add minted one SCEPToken-scep-taken token, the duplicate add a second,
        // and the bad-DN add one SCEPToken-scep-bad token; excluding the kept server's live token
        // leaves 2, while the scep-named attempt does not match the pattern and is not counted.
        List<ApiToken> failed = apiTokens.findAll().stream().filter(t -> t.getName().matches("SCEPToken-scep-(taken|bad)-.*")
                && !t.getId().equals(configs.findById(kept).orElseThrow().getTokenId())).toList();
        assertEquals(2, failed.size());
        // Each failed add's token is found in the revoked store by its hash.
        failed.forEach(t -> assertTrue(revokedTokens.existsByTokenHash(t.getTokenHash()), t.getName()));
        ok(HttpMethod.DELETE, "/admin/scep/" + kept, admin, null, 200);
    }

    @Test
    void timerRenewsTokensAndRaCertsNearTheirEndOnly() throws Exception {
        ScepConfig aged = configs.findById(add("scep-aged", "scepaged", "CN=Aged RA").get("id").asText()).orElseThrow();
        ScepConfig fresh = configs.findById(add("scep-fresh", "scepfresh", "CN=Fresh RA").get("id").asText()).orElseThrow();
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86400000.
        long day = 86400000L, now = System.currentTimeMillis();
        // The aged token is made to look 29 days old with one day left; with
        // renewPercentBeforeExpiry 20 over a 30-day span, the final 20% is 6 days, so one day left
        // falls inside it while the fresh server's untouched dates do not.
        mongo.updateFirst(Query.query(Criteria.where("id").is(aged.getTokenId())),
                new Update().set("createdOn", new Date(now - 29 * day)).set("expiry", new Date(now + day)), ApiToken.class);
        // The aged RA certificate gets the same 29-days-gone, one-day-left validity.
        mongo.updateFirst(Query.query(Criteria.where("id").is(aged.getRaCertId())),
                new Update().set("validFrom", new Date(now - 29 * day)).set("validTo", new Date(now + day)), CertManCertificate.class);

        // Deletes any TaskLock whose key starts with checkScepServers, so a lock left by an
        // earlier run is gone before the direct call.
        mongo.remove(Query.query(Criteria.where("key").regex("^checkScepServers")), TaskLock.class);
        globalTimers.checkScepServers();
        ScepConfig agedNow = configs.findById(aged.getId()).orElseThrow();
        ScepConfig freshNow = configs.findById(fresh.getId()).orElseThrow();
        assertNotEquals(aged.getTokenId(), agedNow.getTokenId());
        assertNotEquals(aged.getRaCertId(), agedNow.getRaCertId());
        // The renewed token, decrypted from the updated config, is accepted.
        assertEquals(200, status(HttpMethod.GET, "/certs", Crypto.DecryptPassword(agedNow.getEncryptedCertdogAuthToken()), null));
        // Comparing both ids in one list equality checks that the fresh server kept its token and
        // its RA certificate.
        assertEquals(List.of(fresh.getTokenId(), fresh.getRaCertId()), List.of(freshNow.getTokenId(), freshNow.getRaCertId()));
    }

    /** PATCH renewTokenNow ends the token it replaces; a server whose RA certificate a user deleted still deletes. */
    @Test
    void renewedTokenEndsTheOldOneAndDeleteOutlivesADeletedRaCert() throws Exception {
        JsonNode added = add("scep-renew", "sceprenew", "CN=Renew RA");
        String id = added.get("id").asText(), oldToken = token(id);
        ObjectNode config = (ObjectNode) ok(HttpMethod.GET, "/admin/scep/" + id, admin, null, 200);
        // Only renewTokenNow is set this time; the RA certificate is not asked to renew.
        ok(HttpMethod.PATCH, "/admin/scep/" + id, admin, config.put("renewTokenNow", true).toString(), 200);
        // The replaced token now answers 401, while the new one read from the config below answers
        // 200.
        assertEquals(401, status(HttpMethod.GET, "/certs", oldToken, null));
        assertEquals(200, status(HttpMethod.GET, "/certs", token(id), null));

        // The RA certificate is deleted through the certificate route first, yet the server delete
        // after it still answers 200.
        ok(HttpMethod.DELETE, "/certs/" + added.get("raCertId").asText(), admin, null, 200);
        ok(HttpMethod.DELETE, "/admin/scep/" + id, admin, null, 200);
        assertEquals(422, status(HttpMethod.GET, "/admin/scep/" + id, admin, null));
    }

    /** An RA certificate ID sent in the body, e.g. copied from another server, is neither renewed nor taken over by add or PATCH. */
    @Test
    void raCertIdFromTheBodyIsNotTaken() throws Exception {
        JsonNode first = add("scep-first", "scepfirst", "CN=First RA");
        String firstRa = first.get("raCertId").asText();
        // The first server's RA certificate id is injected into the second add's body, but the
        // reply shows a different one.
        JsonNode second = ok(HttpMethod.POST, "/admin/scep/add", admin, body("scep-second", "scepsecond", "CN=Second RA").replace("{", "{\"raCertId\":\"" + firstRa + "\","), 200);
        assertNotEquals(firstRa, second.get("raCertId").asText());
        ObjectNode config = (ObjectNode) ok(HttpMethod.GET, "/admin/scep/" + second.get("id").asText(), admin, null, 200);
        // A PATCH naming the first server's RA id keeps the second server's own id in the reply.
        assertEquals(second.get("raCertId"), ok(HttpMethod.PATCH, "/admin/scep/" + second.get("id").asText(), admin, config.put("raCertId", firstRa).toString(), 200).get("raCertId"));
        // assertNotEquals against TRUE passes for both false and null, so an unset renewed flag
        // counts as not renewed.
        assertNotEquals(Boolean.TRUE, certificates.findById(firstRa).orElseThrow().getRenewed());
        ok(HttpMethod.DELETE, "/admin/scep/" + first.get("id").asText(), admin, null, 200);
        ok(HttpMethod.DELETE, "/admin/scep/" + second.get("id").asText(), admin, null, 200);
    }

    /** A server the timer cannot renew (its user is gone) does not stop the servers after it. */
    @Test
    void timerGoesOnPastAServerItCannotRenew() throws Exception {
        ScepConfig broken = configs.findById(add("scep-broken", "scepbroken", "CN=Broken RA").get("id").asText()).orElseThrow();
        ScepConfig next = configs.findById(add("scep-next", "scepnext", "CN=Next RA").get("id").asText()).orElseThrow();
        // The user id points at nothing, and both servers lose their token id, so the timer has a
        // token to mint for each.
        broken.setUserId("no-such-user");
        broken.setTokenId(null);
        next.setTokenId(null);
        configs.saveAll(List.of(broken, next));

        mongo.remove(Query.query(Criteria.where("key").regex("^checkScepServers")), TaskLock.class);
        globalTimers.checkScepServers();
        // next received a token even though broken could not be renewed, so that failure did not
        // end the run.
        assertNotNull(configs.findById(next.getId()).orElseThrow().getTokenId());
        // broken is removed by repository rather than through the admin route.
        configs.deleteById(broken.getId());
        ok(HttpMethod.DELETE, "/admin/scep/" + next.getId(), admin, null, 200);
    }

    /** A SCEP server's one-time secret, presented as plain text, is found and its use counted. */
    @Test
    void secretsMatchTheirPlainTextAndCountTheirUses() {
        ScepSecretApi secret = new ScepSecretApi();
        secret.setSecret("OneTimeSecret1");
        // The scep id is a free string; no stored server config backs it.
        String id = secrets.addSecret("scep-secrets", secret).getId();
        // Validation is given the same plain-text object; the test goes on only if neither this
        // call nor the mark throws.
        secrets.validateSecret("scep-secrets", secret);
        secrets.markSecretAsUsed("scep-secrets", secret);
        // One mark after the add leaves timesUsed at 1.
        assertEquals(1, secrets.getSecret(id).getTimesUsed());
        secrets.deleteAllSecretsByScepId("scep-secrets");
    }

    /**
     * A certificate added for a server is trusted by itself (a leaf without extensions too); a leaf of a CA added for the
     * server is trusted while it is valid, and not by another server.
     */
    @Test
    void trustedCertsMatchThemselvesOrTheServersOwnCaWhileValid() throws Exception {
        // The CA pair self-signs its own certificate; the leaf pair's certificates are signed with
        // the CA's private key.
        KeyPair caKey = rsa(), leafKey = rsa();
        long now = System.currentTimeMillis(), day = 86400000L;
        // Valid from one day ago to one day ahead, marked as a CA.
        ScepTrustedCertApi ca = trusted("CN=Trust CA", caKey.getPublic(), "CN=Trust CA", caKey.getPrivate(), true, now - day, now + day);
        ScepTrustedCertApi leaf = trusted("CN=Trust Leaf", leafKey.getPublic(), "CN=Trust CA", caKey.getPrivate(), false, now - day, now + day);
        // Same subject and key as the leaf, but its validity ended a day ago.
        ScepTrustedCertApi expired = trusted("CN=Trust Leaf", leafKey.getPublic(), "CN=Trust CA", caKey.getPrivate(), false, now - 2 * day, now - day);
        // scep-a trusts the CA only, scep-b the leaf itself.
        trustedCerts.addTrustedCert("scep-a", ca);
        trustedCerts.addTrustedCert("scep-b", leaf);
        // scep-b accepts the leaf as itself; scep-a accepts it through its registered CA.
        trustedCerts.validateTrustedCert("scep-b", leaf);
        trustedCerts.validateTrustedCert("scep-a", leaf);
        // Each pair holds a scep id and a certificate: scep-c has nothing registered, and the
        // expired leaf is shown to scep-a.
        for (String[] refused : new String[][] {{"scep-c", leaf.getCertificate()}, {"scep-a", expired.getCertificate()}}) {
            ScepTrustedCertApi presented = new ScepTrustedCertApi();
            presented.setCertificate(refused[1]);
            // Both refusals surface as a ResponseStatusException carrying status 404.
            assertEquals(404, assertThrows(ResponseStatusException.class, () -> trustedCerts.validateTrustedCert(refused[0], presented)).getStatusCode().value());
        }
        trustedCerts.deleteAllTrustedCertsByScepId("scep-a");
        trustedCerts.deleteAllTrustedCertsByScepId("scep-b");
    }

    /**
     * A fresh 2048-bit RSA pair on each call.
     */
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A CA certificate has BasicConstraints and a subject key identifier, a leaf none. */
    private static ScepTrustedCertApi trusted(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca, long from, long to) throws Exception {
        // The serial is the from timestamp, so the leaf and expired certificates differ in serial;
        // the issuer name is only stamped, and signer alone decides the signature.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(from), new Date(from), new Date(to), new X500Name(subject), key);
        if (ca) {
            // BasicConstraints is critical with cA true; the subject key identifier is derived
            // from the public key.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
        }
        ScepTrustedCertApi api = new ScepTrustedCertApi();
        // The signed certificate is DER-encoded, base64-encoded, then passed through
        // CertUtils.AddHeaderAndFooter.
        api.setCertificate(CertUtils.AddHeaderAndFooter(Base64.getEncoder().encodeToString(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded())));
        return api;
    }

    /**
     * Fails unless the add answers 200, and returns its JSON reply.
     */
    private JsonNode add(String name, String alias, String raDn) throws Exception {
        return ok(HttpMethod.POST, "/admin/scep/add", admin, body(name, alias, raDn), 200);
    }

    private String body(String name, String alias, String raDn) {
        // Plain concatenation with no escaping: values must not contain quotes, and callers that
        // replace "{" rely on name, alias and raDn holding no brace, since replace changes every
        // occurrence. tokenLifetime 2592000 seconds is 30 days (2592000 / 86400).
        return "{\"name\":\"" + name + "\",\"alias\":\"" + alias + "\",\"certIssuerId\":\"" + issuer + "\",\"raIssuerId\":\"" + issuer + "\",\"raCsrGenId\":\"" + generator
                + "\",\"autoCreateUserDetails\":true,\"tokenLifetime\":2592000,\"raDn\":\"" + raDn + "\",\"signatureAlgorithm\":\"SHA256withRSA\","
                + "\"maxPollCount\":5,\"minPollInterval\":10,\"autoRenew\":true,\"renewPercentBeforeExpiry\":20}";
    }

    /** The API token the SCEP server would use, as it decrypts it. */
    private String token(String id) throws Exception {
        // Decrypts on every call, so reading again after a renewal returns the current token.
        return Crypto.DecryptPassword(configs.findById(id).orElseThrow().getEncryptedCertdogAuthToken());
    }
}
