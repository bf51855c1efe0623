/*
 * Builds one shared PKI for the whole class in makeCasAndIssuers: a SOFTWARE key store, a root RSA
 * local CA, and an EC sub CA under it with CRL, AIA, policy and CRL-file settings. On top of that
 * come a 90-day TLS profile, an issuer per CA, a team holding both issuers, two users plus the
 * admin, and two key generators. The per-class lifecycle lets that setup fill instance fields that
 * every test reads. Tests use the HTTP routes or call LocalCertificateService through issue.
 * Nothing is cleaned between tests, so each checks only the ids it made, and any global setting
 * changed is put back.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.rules.DnRestriction;
import com.misario.pki.certman.model.certs.SavedCertificateSearch;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.model.keys.CertKeyStoreEntry;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.CertKeyStoreRepository;
import com.misario.pki.certman.repositories.CertSearchRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.DnRestrictionRepository;
import com.misario.pki.certman.repositories.IssuedSerialNumsRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.service.generator.CsrGenerator;
import com.misario.pki.certman.timers.GlobalAppTimerTasks;
import com.misario.pki.certman.timers.LocalAppTimerTasks;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.CmSettings;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CRLReason;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.web.server.ResponseStatusException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A SOFTWARE key store, a root local CA (RSA) and a sub CA (EC) under it, a profile and an issuer
 * for each, made through the admin routes; then the /certs jobs on them, and the engine's rules.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LocalCaTest extends ApiTestBase {

    @Autowired TeamsRepository teams;
    @Autowired LocalUserRepository users;
    @Autowired LocalCaConfigRepository configs;
    @Autowired IssuedSerialNumsRepository issuedSerials;
    @Autowired CertKeyStoreRepository certKeyStores;
    @Autowired DnRestrictionRepository dnRestrictions;
    @Autowired CertSearchRepository searches;
    @Autowired CertificateRepository certs;
    @Autowired LocalCertificateService engine;
    @Autowired LocalAppTimerTasks localTimers;
    @Autowired GlobalAppTimerTasks globalTimers;

    /**
     * Static, so one folder serves the setup and every test. It holds the kms folder and the sub
     * CA's CRL file, which the CRL timer test reads back.
     */
    @TempDir static Path tmp;
    /**
     * Filled once by the setup and read by all tests. admin, user and user2 are login tokens;
     * rootId and subId are local CA config ids; rootIssuer and subIssuer are issuer ids.
     */
    String admin, user, user2, keyStore, profile, rootId, subId, rootIssuer, subIssuer, teamId;
    /**
     * The two CA certificates that chains, signatures and basic constraints are compared against.
     */
    X509Certificate root, sub;

    @BeforeAll
    void makeCasAndIssuers() throws Exception {
        // Set before any key store is made, so cloudkms.dir points into this class's temp folder.
        System.setProperty("cloudkms.dir", tmp.resolve("kms").toString());
        newUser("lcadmin", "adminPw1", LocalUserGroups.ADMIN_GROUP);
        admin = login("lcadmin", "adminPw1");
        keyStore = ok(HttpMethod.POST, "/admin/keystores/add", admin, "{\"name\":\"lc-soft\",\"keyStoreType\":\"SOFTWARE\",\"password\":\"ksPass1\"}", 200).get("id").asText();
        // The DN is sent with spaces after the commas and comes back without them, as asserted
        // below. pathLength -1 leaves the root with no path length limit, which later reads as
        // Integer.MAX_VALUE.
        JsonNode rootCa = localCa("lc-root", "\"rootCa\":true,\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-256\",\"subjectDn\":\"CN=LC Root, O=LC Org, C=GB\",\"pathLength\":-1");
        rootId = rootCa.get("id").asText();
        // pathLength 0 lets the sub CA sign only end entities. crlGenerationMinutes 0 makes its
        // CRL due on every timer run, and crlFilename writes the file into tmp.
        JsonNode subCa = localCa("lc-sub", "\"issuerId\":\"" + rootId + "\",\"signatureAlgorithm\":\"ECDSA\",\"curveName\":\"secp256r1\",\"hashAlgorithm\":\"SHA-256\","
                + "\"subjectDn\":\"CN=LC Sub,O=LC Org,C=GB\",\"pathLength\":0,\"crlDistributionPoints\":[\"http://crl.lc.test/sub.crl\"],\"authInfoAccessOcspUrls\":[\"http://ocsp.lc.test\"],"
                + "\"authInfoAccessIssuerUrls\":[\"http://ca.lc.test/sub.crt\"],\"policies\":[\"1.2.3.4\"],\"generateCrl\":true,\"crlLifetimeMinutes\":60,\"crlGenerationMinutes\":0,"
                + "\"crlFilename\":\"" + tmp.resolve("sub.crl") + "\"");
        subId = subCa.get("id").asText();
        // caCetificatePem is the field name as the answer spells it.
        root = CertUtils.GetCertFromPem(rootCa.get("caCetificatePem").asText());
        sub = CertUtils.GetCertFromPem(subCa.get("caCetificatePem").asText());
        assertEquals("CN=LC Root,O=LC Org,C=GB", rootCa.get("subjectDn").asText());
        assertEquals(rootCa.get("subjectDn").asText(), subCa.get("issuerDn").asText());

        // The 90-day lifetime, the two key usages and serverAuth are what the extension test
        // expects on every certificate issued under this profile.
        profile = ok(HttpMethod.POST, "/admin/localca/profiles/add", admin, "{\"name\":\"lc-tls\",\"lifetimeInDays\":90,"
                + "\"keyUsages\":[\"digitalSignature\",\"keyEncipherment\"],\"extendedKeyUsages\":[\"serverAuth\"]}", 200).get("id").asText();
        rootIssuer = issuer("lc-root-issuer", rootId);
        subIssuer = issuer("lc-sub-issuer", subId);
        CertManTeam team = new CertManTeam();
        team.setName("lc-team");
        // Both issuers are authorised for the team. The admin joins it too, so admin can request
        // certificates in the listing test.
        team.setAuthorisedCas(new String[]{rootIssuer, subIssuer});
        teamId = teams.insert(team).getId();
        CertManUser adminUser = users.findByUsername("lcadmin").orElseThrow();
        adminUser.setTeamsIds(new String[]{teamId});
        users.save(adminUser);
        // lcuser is a prefix of lcuser2, which the own-certificates test relies on.
        newUser("lcuser", "userPw1", LocalUserGroups.USER_GROUP, teamId);
        newUser("lcuser2", "userPw1", LocalUserGroups.USER_GROUP, teamId);
        user = login("lcuser", "userPw1");
        user2 = login("lcuser2", "userPw1");
        ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"lc-rsa\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-256\"}", 200);
        ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"lc-ec\",\"signatureAlgorithm\":\"ECDSA\",\"ellipticCurveName\":\"prime256v1\",\"hashAlgorithm\":\"SHA-256\"}", 200);
        // The baseline is 60 minutes of private key retention, with users seeing only their own
        // certificates; any test that changes visibility restores this.
        settings(60, CertManSettings.USERS_SEE_OWN_CERTS);
    }

    /** Other test classes share the store and count certificates, CSRs and generators in it. */
    @AfterAll
    void removeCertificates() {
        removeAll("certificates", "certificaterequests", "certkeystores", "generators");
        // Retention goes back to 0 for the other test classes sharing these settings.
        settings(0, CertManSettings.USERS_SEE_OWN_CERTS);
    }

    @Test
    void requestFromCsrIsSignedByTheChainAndRestrictionsHold() throws Exception {
        JsonNode issued = ok(HttpMethod.POST, "/certs/requestp10", user, p10(subIssuer, "CN=web.lc.test,O=LC Org,C=GB"), 200);
        // The chain route returns concatenated PEM text, which generateCertificates reads one
        // certificate at a time: sub CA first, then root.
        String chain = call(HttpMethod.GET, "/admin/ca/chainbyid/" + subIssuer, user, null).getResponse().getContentAsString();
        List<X509Certificate> certs = new ArrayList<>();
        CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(chain.getBytes())).forEach(c -> certs.add((X509Certificate) c));
        assertEquals(List.of(sub, root), certs);
        // The root is the only trust anchor. Revocation checking is off so that the path validates
        // without fetching any CRL.
        PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(certs.get(1), null)));
        params.setRevocationEnabled(false);
        // The path is leaf then sub CA, without the anchor; validate throws if a signature or
        // constraint fails.
        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
                .generateCertPath(List.of(cert(issued), certs.get(0))), params);

        // The restriction is stored through the repository and attached only to the root issuer,
        // so the sub issuer stays unrestricted.
        DnRestriction onlyLcOrg = new DnRestriction();
        onlyLcOrg.setName("lc-only-org");
        onlyLcOrg.setRestrictOrganisations(true);
        onlyLcOrg.setAllowedOrganisations(new String[]{"LC Org"});
        String restrictionId = dnRestrictions.insert(onlyLcOrg).getId();
        ok(HttpMethod.PATCH, "/admin/ca/local/" + rootIssuer, admin, "{\"dnRestrictionId\":\"" + restrictionId + "\"}", 200);
        // O=Other Org is not on the allowed list and gets 422, O=LC Org passes, and an unknown
        // issuer id also gets 422 rather than 404.
        assertEquals(422, status(HttpMethod.POST, "/certs/requestp10", user, p10(rootIssuer, "CN=x.test,O=Other Org")));
        ok(HttpMethod.POST, "/certs/requestp10", user, p10(rootIssuer, "CN=y.test,O=LC Org"), 200);
        assertEquals(422, status(HttpMethod.POST, "/certs/requestp10", user, p10("no-such-issuer", "CN=z.test,O=LC Org")));
    }

    @Test
    void generatedKeysComeBackInEveryForm() throws Exception {
        String id = null;
        // RSA first, then EC, so id ends up holding the EC certificate whose downloads are checked
        // after the loop.
        for (String generator : List.of("lc-rsa", "lc-ec")) {
            JsonNode issued = ok(HttpMethod.POST, "/certs/request", user, "{\"issuerId\":\"" + subIssuer + "\",\"csrGeneratorName\":\"" + generator
                    + "\",\"dn\":\"CN=" + generator + ".lc.test,O=LC Org\",\"subjectAltNames\":[\"DNS:" + generator + ".lc.test\"],\"p12Password\":\"p12Pass1\"}", 200);
            KeyStore p12 = keyStore("PKCS12", issued.get("p12Data").asText());
            // Three certificates: the leaf, the sub CA and the root.
            assertEquals(3, p12.getCertificateChain(p12.aliases().nextElement()).length);
            id = issued.get("id").asText();
        }
        // The key entry alias is the CN, lc-ec.lc.test. keyStore opens every download with
        // p12Pass1.
        assertTrue(keyStore("PKCS12", text("/certs/" + id + "/p12", user)).isKeyEntry("lc-ec.lc.test"));
        assertTrue(keyStore("JKS", text("/certs/" + id + "/jks", user)).isKeyEntry("lc-ec.lc.test"));
        // pem returns the key encrypted and clearpem returns it unencrypted.
        assertTrue(text("/certs/" + id + "/pem", user).contains("BEGIN ENCRYPTED PRIVATE KEY"));
        assertTrue(text("/certs/" + id + "/clearpem", user).contains("BEGIN PRIVATE KEY"));
        // The p7 route returns Base64 CMS signed data holding the same three certificates.
        assertEquals(3, new CMSSignedData(Base64.getDecoder().decode(text("/certs/" + id + "/p7", user))).getCertificates().getMatches(null).size());
        assertFalse(ok(HttpMethod.GET, "/certs/" + id + "/csr", user, null, 200).get("csrGeneratorId").asText().isEmpty());
        assertEquals(sub, CertUtils.GetCertFromPem(text("/certs/" + id + "/issuer", user)));
        // issuerid answers with the caCertificateId kept on the sub CA's config, not with the
        // issuer id.
        assertEquals(configs.findById(subId).orElseThrow().getCaCertificateId(), text("/certs/" + id + "/issuerid", user));
    }

    @Test
    void renewRevokeDeleteAndImport() throws Exception {
        String first = ok(HttpMethod.POST, "/certs/requestp10", user, p10(subIssuer, "CN=renew.lc.test,O=LC Org"), 200).get("id").asText();
        // Renewal takes an empty body. Afterwards the old record points at the new one through
        // renewedByCertId.
        String renewed = ok(HttpMethod.POST, "/certs/" + first + "/renew", user, "{}", 200).get("id").asText();
        assertEquals(renewed, ok(HttpMethod.GET, "/certs/" + first, user, null, 200).get("renewedByCertId").asText());
        // The bare a.lc.test gains the DNS: prefix, and after renewal both names are still present
        // in that form and order.
        String made = ok(HttpMethod.POST, "/certs/request", user, "{\"issuerId\":\"" + subIssuer + "\",\"csrGeneratorName\":\"lc-rsa\",\"dn\":\"CN=san.lc.test\","
                + "\"subjectAltNames\":[\"a.lc.test\",\"DNS:b.lc.test\"],\"p12Password\":\"p12Pass1\"}", 200).get("id").asText();
        String madeAgain = ok(HttpMethod.POST, "/certs/" + made + "/renew", user, "{}", 200).get("id").asText();
        assertEquals("[\"DNS:a.lc.test\",\"DNS:b.lc.test\"]", ok(HttpMethod.GET, "/certs/" + madeAgain, user, null, 200).get("subjectAlternativeNames").toString());

        // Revoking by certId stores a row in localcarevokedcerts with the sub CA config id, the
        // serial, the numeric reason, the reason text and the revoking user's id.
        assertEquals("Revoked", ok(HttpMethod.POST, "/certs/revoke", user, "{\"certId\":\"" + renewed + "\",\"reason\":\"key compromise\"}", 200).get("status").asText());
        JsonNode cert = ok(HttpMethod.GET, "/certs/" + renewed, user, null, 200);
        assertEquals("Revoked", cert.get("status").asText());
        org.bson.Document row = mongo.getCollection("localcarevokedcerts").find(new org.bson.Document("certId", renewed)).first();
        assertEquals(List.of(subId, cert.get("serialNumber").asText(), 1, "key compromise", users.findByUsername("lcuser").orElseThrow().getId()),
                List.of(row.get("localCaConfigId"), row.get("serialNumber"), row.get("reason"), row.get("reasonString"), row.get("revokedByUserId")));
        // A second revocation of the same certificate is refused with 422.
        assertEquals(422, status(HttpMethod.POST, "/certs/revoke", user, "{\"certId\":\"" + renewed + "\",\"reason\":\"key compromise\"}"));

        String serial = ok(HttpMethod.GET, "/certs/" + first, user, null, 200).get("serialNumber").asText();
        // Revocation also works with the serial plus the issuer's caName. The serial is sent in
        // upper case, so the match does not depend on hex case.
        ok(HttpMethod.POST, "/certs/revoke", user, "{\"serialNumber\":\"" + serial.toUpperCase() + "\",\"caName\":\"lc-sub-issuer\",\"reason\":\"superseded\"}", 200);
        String firstPem = ok(HttpMethod.GET, "/certs/" + first, user, null, 200).get("pemCert").asText();
        ok(HttpMethod.DELETE, "/certs/" + first, user, null, 200);
        assertEquals(404, status(HttpMethod.GET, "/certs/" + first, user, null));

        // Imported again as revoked: its local CA lists it once
        ok(HttpMethod.POST, "/certs/import", admin, "{\"certData\":" + json.writeValueAsString(firstPem) + ",\"certIssuerId\":\"" + subIssuer
                + "\",\"teamId\":\"" + teamId + "\",\"revoked\":true,\"revocationReason\":\"superseded\"}", 200);
        assertEquals(1, mongo.getCollection("localcarevokedcerts").countDocuments(new org.bson.Document("serialNumber", serial).append("localCaConfigId", subId)));
        // This certificate is deleted while still active, so the revoked import is what creates
        // its revocation row. That row is found by the imported record's id and holds the number
        // for the reason text sent.
        JsonNode gone = ok(HttpMethod.POST, "/certs/requestp10", user, p10(subIssuer, "CN=gone.lc.test,O=LC Org"), 200);
        ok(HttpMethod.DELETE, "/certs/" + gone.get("id").asText(), admin, null, 200);
        JsonNode imported = ok(HttpMethod.POST, "/certs/import", admin, "{\"certData\":" + json.writeValueAsString(gone.get("pemCert").asText()) + ",\"certIssuerId\":\""
                + subIssuer + "\",\"teamId\":\"" + teamId + "\",\"revoked\":true,\"revocationReason\":\"cessation of operation\"}", 200);
        assertEquals("Revoked", imported.get("status").asText());
        assertEquals(5, mongo.getCollection("localcarevokedcerts").find(new org.bson.Document("certId", imported.get("id").asText())).first().get("reason"));

        // A self-signed certificate from an unrelated EC key, with serial 10 and 20 days of life,
        // made by none of the configured issuers.
        KeyPair outsideKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name outside = new X500Name("CN=Outside CA");
        String outsidePem = CertUtils.GetAsPem(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(outside, BigInteger.TEN, new Date(),
                Date.from(Instant.now().plus(20, ChronoUnit.DAYS)), outside, outsideKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(outsideKey.getPrivate()))));
        // A plain user may import it without issuer or team and it shows as Active; importing the
        // same PEM again gives 409.
        assertEquals("Active", ok(HttpMethod.POST, "/certs/import", user, "{\"certData\":" + json.writeValueAsString(outsidePem) + "}", 200).get("status").asText());
        assertEquals(409, status(HttpMethod.POST, "/certs/import", user, "{\"certData\":" + json.writeValueAsString(outsidePem) + "}"));
    }

    @Test
    void listSearchAndChangeCertificates() throws Exception {
        // replace puts extraInfo before the body's only closing brace, because the PEM inside the
        // csr string contains no braces.
        JsonNode issued = ok(HttpMethod.POST, "/certs/requestp10", admin, p10(subIssuer, "CN=list.lc.test,O=LC Org").replace("}", ",\"extraInfo\":\"lc-list\"}"), 200);
        String id = issued.get("id").asText();
        assertTrue(ok(HttpMethod.GET, "/certs", admin, null, 200).findValuesAsText("id").contains(id));
        assertTrue(Integer.parseInt(text("/certs/total", admin)) > 0);
        assertTrue(ok(HttpMethod.GET, "/certs/issuers", admin, null, 200).toString().contains("CN=LC Sub,O=LC Org,C=GB"));
        assertTrue(ok(HttpMethod.GET, "/certs/owners", admin, null, 200).toString().contains("lcadmin"));

        // Both date ranges keep both of their bounds: it expires in 90 days
        Instant now = Instant.now();
        // The certificate was issued within a day of now and expires in 90 days. An expiry window
        // ending at 30 days must miss it and one ending at 100 days must find it, which proves
        // both bounds of each range are applied.
        String issuedRange = "\"validFromFrom\":\"" + now.minus(1, ChronoUnit.DAYS) + "\",\"validFromTo\":\"" + now.plus(1, ChronoUnit.DAYS) + "\"";
        assertFalse(search(admin, "{" + issuedRange + ",\"validToFrom\":\"" + now + "\",\"validToTo\":\"" + now.plus(30, ChronoUnit.DAYS) + "\"}").contains(id));
        assertTrue(search(admin, "{" + issuedRange + ",\"validToFrom\":\"" + now + "\",\"validToTo\":\"" + now.plus(100, ChronoUnit.DAYS) + "\"}").contains(id));
        // The issuer DN is given with spaces after the commas and still matches, and extraInfo
        // lc-list narrows the answer to exactly this certificate.
        assertEquals(List.of(id), search(admin, "{\"extraInfo\":\"lc-list\",\"status\":\"active\",\"issuerDn\":\"CN=LC Sub, O=LC Org, C=GB\",\"ownerUsername\":\"lcadmin\"}"));
        assertTrue(ok(HttpMethod.POST, "/certs/expiringbetween", admin, "{\"validFrom\":\"" + now + "\",\"validTo\":\"" + now.plus(91, ChronoUnit.DAYS) + "\"}", 200).findValuesAsText("id").contains(id));

        assertTrue(ok(HttpMethod.GET, "/certs/availableteams", admin, null, 200).findValuesAsText("name").contains("lc-team"));
        assertTrue(ok(HttpMethod.GET, "/certs/availableowners", user, null, 200).findValuesAsText("username").containsAll(List.of("lcuser", "lcuser2")));
        CertManTeam other = new CertManTeam();
        other.setName("lc-other-team");
        String otherTeam = teams.insert(other).getId();
        // Moving to a team that is authorised for no issuer is still accepted. This move is why
        // the saved search filtered on lc-team later finds nothing.
        assertEquals(otherTeam, ok(HttpMethod.POST, "/certs/moveteam", admin, "{\"certId\":\"" + id + "\",\"toTeamId\":\"" + otherTeam + "\"}", 200).get("teamId").asText());
        String user2Id = users.findByUsername("lcuser2").orElseThrow().getId();
        assertEquals("lcuser2", ok(HttpMethod.POST, "/certs/changeowner", admin, "{\"certId\":\"" + id + "\",\"toUserId\":\"" + user2Id + "\"}", 200).get("ownerUsername").asText());
        // PATCH turns expiry tracking off, and a POST with monitor=true turns it back on.
        assertFalse(ok(HttpMethod.PATCH, "/certs/" + id, admin, "{\"trackExpiry\":false}", 200).get("trackExpiry").asBoolean());
        assertTrue(ok(HttpMethod.POST, "/certs/" + id + "?monitor=true", admin, null, 200).get("trackExpiry").asBoolean());
        assertEquals("new details", ok(HttpMethod.POST, "/certs/updatedetails", admin, "{\"id\":\"" + id + "\",\"extraDetails\":\"new details\"}", 200).get("extraDetails").asText());
        assertEquals("a@lc.test", ok(HttpMethod.POST, "/certs/updateemails", admin, "{\"id\":\"" + id + "\",\"extraEmails\":[\"a@lc.test\"]}", 200).get("extraEmails").get(0).asText());

        String csrId = ok(HttpMethod.GET, "/certs/" + id, admin, null, 200).get("csrId").asText();
        assertTrue(ok(HttpMethod.GET, "/certs/allcsrs", admin, null, 200).findValuesAsText("id").contains(csrId));
        // The CSR record keeps, under caId, the issuer id it was sent to.
        assertEquals(subIssuer, ok(HttpMethod.GET, "/certs/csr/" + csrId, admin, null, 200).get("caId").asText());
        assertEquals(7, ok(HttpMethod.GET, "/certs/revocationreasons", admin, null, 200).size());

        SavedCertificateSearch saved = new SavedCertificateSearch();
        saved.setName("lc-saved");
        // subjectDn holds only part of the DN, yet the search finds the certificate. Expiring
        // within 100 days covers its 90-day lifetime.
        saved.setSubjectDn("list.lc.test");
        saved.setCertStatus("active");
        saved.setIncludeExpiringInNext(true);
        saved.setExpiringInNextDays(100);
        JsonNode found = ok(HttpMethod.GET, "/certs/search/" + searches.insert(saved).getId(), admin, null, 200);
        assertEquals(List.of(id), found.findValuesAsText("id"));
        saved.setTeamName("lc-team");   // it moved to lc-other-team
        // save keeps the same id, so the second GET reruns the search with the team filter added.
        assertEquals(0, ok(HttpMethod.GET, "/certs/search/" + searches.save(saved).getId(), admin, null, 200).size());
    }

    @Test
    void usersSeeWhatTheSettingsAllowAndOnlyOwnersGetKeys() throws Exception {
        String mine = ok(HttpMethod.POST, "/certs/request", user, "{\"issuerId\":\"" + subIssuer + "\",\"csrGeneratorName\":\"lc-ec\",\"dn\":\"CN=mine.lc.test\",\"p12Password\":\"p12Pass1\"}", 200).get("id").asText();
        // Under USERS_SEE_OWN_CERTS, lcuser2 can neither list nor fetch lcuser's certificate; the
        // fetch gives 404.
        assertFalse(ok(HttpMethod.GET, "/certs", user2, null, 200).findValuesAsText("id").contains(mine));
        assertEquals(404, status(HttpMethod.GET, "/certs/" + mine, user2, null));
        assertTrue(search(user, "{\"ownerUsername\":\"lcuser\"}").contains(mine));
        try {
            // The finally block restores the baseline even when an assertion fails, because other
            // tests depend on it.
            settings(60, CertManSettings.USERS_SEE_TEAMS_CERTS);
            assertTrue(ok(HttpMethod.GET, "/certs", user2, null, 200).findValuesAsText("id").contains(mine));
            assertTrue(search(user2, "{\"teamId\":\"" + teamId + "\"}").contains(mine));
            // Team visibility shows the record but not the key: key downloads stay 404 for anyone
            // but the owner, while the owner still gets 200.
            assertEquals(404, status(HttpMethod.GET, "/certs/" + mine + "/p12", user2, null));
            assertEquals(404, status(HttpMethod.GET, "/certs/" + mine + "/clearpem", user2, null));
            assertEquals(200, status(HttpMethod.GET, "/certs/" + mine + "/p12", user, null));
        } finally {
            settings(60, CertManSettings.USERS_SEE_OWN_CERTS);
        }
    }

    @Test
    void crlTimerListsRevokedCertsAndKeyStoreTimerDropsExpiredKeys() throws Exception {
        JsonNode issued = ok(HttpMethod.POST, "/certs/request", user, "{\"issuerId\":\"" + subIssuer + "\",\"csrGeneratorName\":\"lc-ec\",\"dn\":\"CN=crl.lc.test\",\"p12Password\":\"p12Pass1\"}", 200);
        String id = issued.get("id").asText();
        // The reason text hold appears in the CRL as CERTIFICATE_HOLD.
        ok(HttpMethod.POST, "/certs/revoke", user, "{\"certId\":\"" + id + "\",\"reason\":\"hold\"}", 200);
        // The timer writes the sub CA's CRL to the crlFilename in tmp. With crlGenerationMinutes 0
        // the sub CA is due on this run.
        localTimers.generateCrls();
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(Files.newInputStream(tmp.resolve("sub.crl")));
        // verify throws unless the sub CA key signed the CRL.
        crl.verify(sub.getPublicKey());
        assertEquals(CRLReason.CERTIFICATE_HOLD, crl.getRevokedCertificate(cert(issued).getSerialNumber()).getRevocationReason());
        // The CRL route serves the CRL as text to a plain user, and it lists the same serial.
        X509CRL served = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(text("/admin/ca/crl/" + subIssuer, user).getBytes()));
        assertNotNull(served.getRevokedCertificate(cert(issued).getSerialNumber()));

        CertKeyStoreEntry keys = certKeyStores.findCertKeyStoreEntryByCertId(id).orElseThrow();
        // Back-dating the key store entry by one second makes the cleanup timer treat it as
        // expired, after which the p12 download is 404.
        keys.setExpiry(Date.from(Instant.now().minusSeconds(1)));
        certKeyStores.save(keys);
        globalTimers.cleanUpKeyStore();
        assertEquals(404, status(HttpMethod.GET, "/certs/" + id + "/p12", user, null));
    }

    @Test
    void serialNumbersAreSequentialFromTheFirstOrRandomAndRecorded() throws Exception {
        // sequentialSerialNumbers is switched on when the CA is made; the first serial is then set
        // to 1000 straight through the repository.
        String seqId = localCa("lc-seq", "\"rootCa\":true,\"signatureAlgorithm\":\"ECDSA\",\"curveName\":\"secp256r1\",\"hashAlgorithm\":\"SHA-256\","
                + "\"subjectDn\":\"CN=LC Seq\",\"sequentialSerialNumbers\":true").get("id").asText();
        LocalCaConfig seq = configs.findById(seqId).orElseThrow();
        seq.setFirstSerialNumber(BigInteger.valueOf(1000));
        configs.save(seq);
        List<BigInteger> serials = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            serials.add(issue(seqId, "CN=seq" + i + ".lc.test", false).getSerialNumber());
        }
        // Three issues give 1000, 1001 and 1002: the counter starts at the first serial and steps
        // by one.
        assertEquals(List.of(BigInteger.valueOf(1000), BigInteger.valueOf(1001), BigInteger.valueOf(1002)), serials);
        BigInteger random1 = issue(subId, "CN=r1.lc.test", false).getSerialNumber();
        BigInteger random2 = issue(subId, "CN=r2.lc.test", false).getSerialNumber();
        // The sub CA uses random serials, each longer than 64 bits and different from the other.
        assertTrue(random1.bitLength() > 64 && random2.bitLength() > 64 && !random1.equals(random2));
        for (BigInteger serial : List.of(serials.get(2), random2)) {
            // serial == random2 compares references. It is true only for the random2 object placed
            // in the list, so random2 is looked up under the sub CA's config and 1002 under the
            // sequential CA's.
            assertTrue(issuedSerials.existsByLocalCaConfigIdAndSerialNumber(serial == random2 ? subId : seqId, serial));
        }
    }

    @Test
    void issuedCertificatesCarryTheProfileAndConfigExtensions() throws Exception {
        X509Certificate cert = issue(subId, "CN=ext.lc.test,O=LC Org,C=GB", true);
        // With reverseCsrDn true, the subject carries the CSR's RDNs in reverse order.
        assertEquals("C=GB,O=LC Org,CN=ext.lc.test", CertUtils.GetSubjectDn(cert), "DN of the CSR reversed");
        assertEquals(List.of("http://crl.lc.test/sub.crl"), CertUtils.GetCdps(cert));
        // The CDP, AIA and policy come from the sub CA config, the SAN from the CSR, and the
        // usages from the profile.
        assertEquals(List.of("OCSP: http://ocsp.lc.test", "CA Issuers: http://ca.lc.test/sub.crt"), CertUtils.GetAias(cert));
        assertEquals(List.of("1.2.3.4"), List.of(CertUtils.GetPolicies(cert)));
        assertEquals(List.of("DNS:ext.lc.test"), CertUtils.GetSubjectAltNamesAsList(cert));
        assertEquals(List.of("digitalSignature", "keyEncipherment"), CertUtils.GetKeyUsageAsList(cert));
        assertEquals(List.of("serverAuth"), CertUtils.GetEnhancedKeyUsageAsList(cert));
        // -1 marks an end-entity certificate. The sub CA's 0 and the root's Integer.MAX_VALUE come
        // from the pathLength values 0 and -1 they were made with.
        assertEquals(-1, cert.getBasicConstraints());
        assertEquals(CertUtils.GetSkiB64(sub), CertUtils.GetAkiB64(cert));
        // The 90 days are the profile's lifetimeInDays.
        assertEquals(90, ChronoUnit.DAYS.between(cert.getNotBefore().toInstant(), cert.getNotAfter().toInstant()));
        assertEquals(0, sub.getBasicConstraints());
        assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
        assertTrue(CertUtils.GetKeyUsageAsList(sub).containsAll(List.of("keyCertSign", "cRLSign")));
        assertEquals(List.of("1.2.3.4"), List.of(CertUtils.GetPolicies(sub)));
    }

    @Test
    void crlsAreDueAfterTheirPeriodAndNumberedFromTheLastNumber() throws Exception {
        String caId = localCa("lc-crl", "\"rootCa\":true,\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-384\",\"subjectDn\":\"CN=LC CRL\","
                + "\"generateCrl\":true,\"crlLifetimeMinutes\":120,\"crlGenerationMinutes\":600").get("id").asText();
        X509Certificate ca = CertUtils.GetCertFromPem(configs.findById(caId).orElseThrow().getCaCetificatePem());
        BigInteger serial = issue(caId, "CN=crl1.lc.test", false).getSerialNumber();
        // The same serial is revoked twice: first as upper-case hex with key compromise, then as
        // lower-case hex with superseded. The CRL below holds one entry carrying the first reason,
        // so the second call changes nothing.
        engine.revokeCert(caId, serial.toString(16).toUpperCase(), "key compromise", null, "cert-1");
        engine.revokeCert(caId, serial.toString(16), "superseded", null, "cert-1");

        // Passing true forces generation whether or not the CA is due.
        engine.generateCrls(true);
        LocalCaConfig config = configs.findById(caId).orElseThrow();
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(config.getLastCrlDataPem().getBytes()));
        crl.verify(ca.getPublicKey());
        assertEquals(1, crl.getRevokedCertificates().size());
        assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(serial).getRevocationReason());
        // A lifetime of 120 minutes times 60000 ms gives 7,200,000 ms between thisUpdate and
        // nextUpdate.
        assertEquals(120 * 60000L, crl.getNextUpdate().getTime() - crl.getThisUpdate().getTime());
        BigInteger number = CRLNumber.getInstance(new X509CRLHolder(crl.getEncoded()).getExtension(Extension.cRLNumber).getParsedValue()).getCRLNumber();
        // The stored lastCrlNumber is one above the number in the CRL just made; for example, a
        // stored 5 means the CRL carried 4.
        assertEquals(config.getLastCrlNumber() - 1, number.intValue());

        engine.generateCrls(false);
        // With crlGenerationMinutes 600 the CA is not due yet, so a run without forcing leaves
        // lastCrlNumber unchanged.
        assertEquals(config.getLastCrlNumber(), configs.findById(caId).orElseThrow().getLastCrlNumber(), "not due yet");
    }

    @Test
    void offlineOrRevokedCasRefuse() throws Exception {
        // The first pass takes the CA offline; the second marks it revoked while online. Each
        // refusal reason names the state.
        for (String field : List.of("online", "revoked")) {
            LocalCaConfig config = configs.findById(subId).orElseThrow();
            config.setOnline(!field.equals("online"));
            config.setRevoked(field.equals("revoked"));
            configs.save(config);
            try {
                // Through the engine a refusal surfaces as a ResponseStatusException, and its
                // reason text is what gets checked.
                ResponseStatusException refused = assertThrows(ResponseStatusException.class, () -> issue(subId, "CN=no.lc.test", false));
                assertTrue(refused.getReason().contains(field.equals("online") ? "offline" : "revoked"));
            } finally {
                // Restored in finally because every other test issues from the sub CA.
                config.setOnline(true);
                config.setRevoked(false);
                configs.save(config);
            }
        }
        // A CA that is neither rootCa nor given an issuerId is refused with 422.
        assertEquals(422, status(HttpMethod.POST, "/admin/localca/add", admin, "{\"name\":\"lc-orphan\",\"keyStoreId\":\"" + keyStore
                + "\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA-256\",\"subjectDn\":\"CN=Orphan\",\"lifetimeInDays\":10}"));
    }

    /** ML-DSA keys in the SOFTWARE key store, and an EC key kept by a cloud key store (its stand-in). */
    @Test
    void mlDsaAndCloudKeyStoreCasSign() throws Exception {
        // ML-DSA-65 is sent with no key size and no hash algorithm.
        String mlDsa = localCa("lc-mldsa", "\"rootCa\":true,\"signatureAlgorithm\":\"ML-DSA-65\",\"subjectDn\":\"CN=LC PQ\",\"pathLength\":-1").get("id").asText();
        String vault = ok(HttpMethod.POST, "/admin/keystores/add", admin, "{\"name\":\"lc-vault\",\"keyStoreType\":\"AZUREKEYVAULT\",\"password\":\"vaultPw1\","
                + "\"azureKeyVaultClientId\":\"c\",\"azureKeyVaultTenantId\":\"t\",\"azureKeyVaultName\":\"lc-vault\"}", 200).get("id").asText();
        JsonNode cloudRoot = ok(HttpMethod.POST, "/admin/localca/add", admin, "{\"name\":\"lc-cloud\",\"keyStoreId\":\"" + vault + "\",\"lifetimeInDays\":30,\"rootCa\":true,"
                + "\"signatureAlgorithm\":\"ECDSA\",\"curveName\":\"secp384r1\",\"hashAlgorithm\":\"SHA-384\",\"subjectDn\":\"CN=LC Cloud\",\"pathLength\":-1}", 200);
        // For the cloud key store no PKCS#12 data comes back; ezSignPrivateKeyData holds a value
        // beginning with EC: instead.
        assertTrue(cloudRoot.get("p12B64Data").isNull() && cloudRoot.get("ezSignPrivateKeyData").asText().startsWith("EC:"));
        for (String caId : List.of(mlDsa, cloudRoot.get("id").asText())) {
            X509Certificate ca = CertUtils.GetCertFromPem(configs.findById(caId).orElseThrow().getCaCetificatePem());
            // Both CAs are self-signed roots, so each verifies with its own public key, and so
            // does a certificate it issues.
            ca.verify(ca.getPublicKey());
            issue(caId, "CN=signed.lc.test", false).verify(ca.getPublicKey());
        }
    }

    /** Own certificates are those of the exact username ("lcuser" is part of "lcuser2"); the issuer finder matches the issuer DN. */
    @Test
    void ownCertsMatchTheWholeUsernameAndTheIssuerFinderTheIssuerDn() throws Exception {
        String theirs = ok(HttpMethod.POST, "/certs/requestp10", user2, p10(subIssuer, "CN=theirs.lc.test,O=LC Org"), 200).get("id").asText();
        // lcuser's list must leave out lcuser2's certificate even though one username begins with
        // the other.
        assertFalse(ok(HttpMethod.GET, "/certs", user, null, 200).findValuesAsText("id").contains(theirs));
        assertTrue(ok(HttpMethod.GET, "/certs", user2, null, 200).findValuesAsText("id").contains(theirs));
        // findByIssuer is given the issuer DN in its stored form, without spaces.
        assertTrue(certs.findByIssuer("CN=LC Sub,O=LC Org,C=GB").stream().anyMatch(c -> c.getId().equals(theirs)));
    }

    @Test
    void refusedKeyStoresCasAndIssuersAnswerClientErrors() throws Exception {
        // A missing name on a key store, missing name and subject on a local CA, and a missing
        // caName or certProfileId on an issuer each give 400. An unknown key store id gives 404.
        assertEquals(400, status(HttpMethod.POST, "/admin/keystores/add", admin, "{\"keyStoreType\":\"SOFTWARE\",\"password\":\"ksPass1\"}"));
        assertEquals(404, status(HttpMethod.PATCH, "/admin/keystores/nosuchid", admin, "{\"keyStoreType\":\"SOFTWARE\",\"name\":\"renamed\"}"));
        assertEquals(400, status(HttpMethod.POST, "/admin/localca/add", admin, "{\"keyStoreId\":\"" + keyStore + "\",\"rootCa\":true}"));
        assertEquals(400, status(HttpMethod.POST, "/admin/ca/local/add", admin, "{\"localCaConfigId\":\"" + rootId + "\",\"certProfileId\":\"" + profile + "\"}"));
        assertEquals(400, status(HttpMethod.POST, "/admin/ca/local/add", admin, "{\"caName\":\"lc-no-profile\",\"localCaConfigId\":\"" + rootId + "\"}"));
    }

    private JsonNode localCa(String name, String settings) throws Exception {
        // Every local CA uses the shared SOFTWARE key store and a 3650-day lifetime. settings is a
        // JSON fragment spliced in before the closing brace.
        return ok(HttpMethod.POST, "/admin/localca/add", admin, "{\"name\":\"" + name + "\",\"keyStoreId\":\"" + keyStore + "\",\"lifetimeInDays\":3650," + settings + "}", 200);
    }

    private String issuer(String name, String localCaId) throws Exception {
        // Every issuer pairs its local CA with the lc-tls profile, and the new issuer id is
        // returned.
        return ok(HttpMethod.POST, "/admin/ca/local/add", admin, "{\"caName\":\"" + name + "\",\"localCaConfigId\":\"" + localCaId + "\",\"certProfileId\":\"" + profile + "\"}", 200).get("id").asText();
    }

    private String p10(String issuerId, String dn) throws Exception {
        // The PEM is JSON-escaped into a string value so it can sit inside the request body.
        return "{\"issuerId\":\"" + issuerId + "\",\"csr\":" + json.writeValueAsString(csr(dn)) + "}";
    }

    /** A CSR for the DN (most specific RDN first) with the common name as its DNS name. */
    private static String csr(String dn) throws Exception {
        CsrGeneratorSettings rsa = new CsrGeneratorSettings();
        rsa.setSignatureAlgorithm("RSA");
        rsa.setKeySize("2048");
        rsa.setHashAlgorithm("SHA-256");
        // The DNS name is the first RDN with its first three characters cut off, so
        // CN=ext.lc.test,O=LC Org,C=GB gives DNS:ext.lc.test. This only works when the DN starts
        // with CN=.
        return new CsrGenerator(rsa).generateCsr(dn, new String[]{"DNS:" + dn.split(",")[0].substring(3)});
    }

    /** Signs a CSR through the engine, as an issuer of the local CA with the test profile would. */
    private X509Certificate issue(String localCaId, String dn, boolean reverseCsrDn) throws Exception {
        LocalCa ca = new LocalCa();
        ca.setLocalCaConfigId(localCaId);
        ca.setCertProfileId(profile);
        // The LocalCa is built in memory and never saved. No user or team is involved, so refusals
        // come back as exceptions rather than status codes.
        return CertUtils.GetCertFromPem(engine.requestCert(ca, csr(dn), reverseCsrDn));
    }

    private List<String> search(String token, String body) throws Exception {
        return ok(HttpMethod.POST, "/certs/search", token, body, 200).findValuesAsText("id");
    }

    private String text(String path, String token) throws Exception {
        // Returns the raw body, which callers use for Base64 key stores, PEM text and plain
        // numbers.
        return call(HttpMethod.GET, path, token, null).getResponse().getContentAsString();
    }

    private static X509Certificate cert(JsonNode response) {
        return CertUtils.GetCertFromPem(response.get("pemCert").asText());
    }

    private static X509Certificate cert(String pem) {
        return CertUtils.GetCertFromPem(pem);
    }

    private static KeyStore keyStore(String type, String b64) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        // Every downloaded store in these tests is protected with p12Pass1, whether it is PKCS12
        // or JKS.
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(b64)), "p12Pass1".toCharArray());
        return ks;
    }

    private static void settings(int retentionMinutes, int usersCanSeeCerts) {
        // The settings object is changed in place and saved for the whole process, which is why
        // every change here is reverted afterwards.
        CertManSettings s = CmSettings.GetCurrentVersion();
        s.setPrivateKeyRetentionPeriodMinutes(retentionMinutes);
        s.setUsersCanSeeCerts(usersCanSeeCerts);
        CmSettings.Save();
    }
}
