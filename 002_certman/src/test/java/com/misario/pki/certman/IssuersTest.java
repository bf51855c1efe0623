/*
 * Exercises the credential and external-issuer admin routes and the certificate request and revoke
 * routes through the ApiTestBase helpers, checking status codes and JSON answers. Every test
 * begins with a fresh admin login; the admin account itself is created only once and kept. After
 * each test the certificate-related collections are emptied. EJBCA issuers get a JKS client key
 * store that keytool builds on the fly, plus a password credential that opens it. The MicrosoftCA
 * issuer is saved straight into the repository and is served by a MicrosoftCaStandIn bound to the
 * test Mongo database.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.pki.certman.model.agent.CertificateRequestMsg;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.CertificateRequestMsgRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.service.ca.ejbca.EjbcaCertificateService;
import com.misario.pki.certman.service.generator.CsrGenerator;
import com.misario.pki.certman.utils.CertUtils;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.ejbca.core.protocol.ws.client.gen.EjbcaWSService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import stubs.microsoftca.MicrosoftCaStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IssuersTest extends ApiTestBase {

    /**
     * The same URL goes into every EJBCA connection body and is also opened directly with
     * EjbcaWSService, to see that a revocation took effect on the service side.
     */
    static final String WS_URL = "https://ejbca.test:8443/ejbca/ejbcaws/ejbcaws?wsdl";

    @Autowired LocalUserRepository users;
    @Autowired TeamsRepository teams;
    @Autowired CertAuthorityRepository issuers;
    /**
     * Read only by the MicrosoftCA test, which looks for the REVOKE message that the revoke route
     * leaves behind.
     */
    @Autowired CertificateRequestMsgRepository agentMessages;
    @Autowired CertificateRepository certs;
    /**
     * Called directly, outside any HTTP request, so no user is signed in when it adds a CA.
     */
    @Autowired EjbcaCertificateService ejbcaService;

    @TempDir Path tmp;
    String admin;

    @BeforeEach
    void loginAdmin() throws Exception {
        // Only certificate-related collections are removed after each test, so the account
        // survives and is created on the first run only.
        if (users.findByUsername("issadmin").isEmpty()) {
            newUser("issadmin", "adminPw1", LocalUserGroups.ADMIN_GROUP);
        }
        admin = login("issadmin", "adminPw1");
    }

    /** The other test classes count certificates and generators from an empty store. */
    @AfterEach
    void removeCertificates() {
        removeAll("certificates", "certificaterequests", "certkeystores", "generators");
    }

    @Test
    void credentials() throws Exception {
        // A password credential carries no username; its id is reused below for the read, rename
        // and delete steps.
        String pwId = ok(HttpMethod.POST, "/admin/credentials/add/password", admin, "{\"name\":\"pw-cred\",\"username\":\"x@y\",\"password\":\"secret1\"}", 200).get("id").asText();
        // A username with no domain part is refused with 422. The next request's CORP\alice is
        // accepted; its backslash is doubled once for Java and once for JSON.
        assertEquals(422, status(HttpMethod.POST, "/admin/credentials/add/userpassword", admin, "{\"name\":\"user-cred\",\"username\":\"alice\",\"password\":\"pw\"}"));
        JsonNode user = ok(HttpMethod.POST, "/admin/credentials/add/userpassword", admin, "{\"name\":\"user-cred\",\"username\":\"CORP\\\\alice\",\"password\":\"pw\"}", 200);
        assertEquals(1, user.get("credentialType").asInt());
        // Names are unique across credential types, so the password route answers 409 for a name
        // the userpassword credential already holds.
        assertEquals(409, status(HttpMethod.POST, "/admin/credentials/add/password", admin, "{\"name\":\"user-cred\",\"password\":\"pw\"}"));

        JsonNode pw = ok(HttpMethod.GET, "/admin/credentials/" + pwId, admin, null, 200);
        assertEquals(2, pw.get("credentialType").asInt());
        // The password is not given back as it was sent, so the answer never equals secret1.
        assertTrue(pw.get("username").isNull() && !"secret1".equals(pw.get("password").asText()), "no username; password kept encrypted");
        assertTrue(ok(HttpMethod.GET, "/admin/credentials", admin, null, 200).findValuesAsText("name").containsAll(List.of("pw-cred", "user-cred")));

        // A rename follows the same uniqueness rule, while a free name is accepted and echoed
        // back.
        assertEquals(409, status(HttpMethod.PATCH, "/admin/credentials/" + pwId, admin, "{\"name\":\"user-cred\"}"));
        assertEquals("pw-cred2", ok(HttpMethod.PATCH, "/admin/credentials/" + pwId, admin, "{\"name\":\"pw-cred2\"}", 200).get("name").asText());
        ok(HttpMethod.DELETE, "/admin/credentials/" + pwId, admin, null, 200);
        assertEquals(404, status(HttpMethod.GET, "/admin/credentials/" + pwId, admin, null));
    }

    /** The EJBCA connection details as a user sends them: a JKS client key store made with keytool and its password credential. */
    String ejbcaConnection(String name) throws Exception {
        Path ks = tmp.resolve(name + ".jks");
        // keytool is taken from the running JDK's java.home. The store and the key share the
        // password ksPass1, which the credential made below must match to open the store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "ra",
                "-keyalg", "RSA", "-dname", "CN=RA Admin", "-storetype", "JKS", "-keystore", ks.toString(), "-storepass", "ksPass1", "-keypass", "ksPass1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        String credId = ok(HttpMethod.POST, "/admin/credentials/add/password", admin, "{\"name\":\"" + name + "-ks\",\"password\":\"ksPass1\"}", 200).get("id").asText();
        // The fields come back without braces so callers can wrap them in {} or add fields of
        // their own; the key store bytes are sent Base64-encoded.
        return "\"webServiceUrl\":\"" + WS_URL + "\",\"authUsername\":\"certdog\",\"authKeyStoreB64\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(ks))
                + "\",\"authKeyStoreCredentialId\":\"" + credId + "\",\"issuingCaName\":\"IssuingCA\"";
    }

    @Test
    void ejbcaIssuerAndItsProfiles() throws Exception {
        String conn = "{" + ejbcaConnection("listing") + "}";
        // The listing routes take the connection body alone, before any issuer exists. The id 2 in
        // the next routes chooses the end entity profile whose certificate profiles and CAs get
        // listed.
        assertEquals(List.of("EMPTY", "TLSServer"), ok(HttpMethod.POST, "/admin/ca/ejbca/endentityprofiles", admin, conn, 200).findValuesAsText("name"));
        assertEquals(List.of("SERVER"), ok(HttpMethod.POST, "/admin/ca/ejbca/endentityprofiles/2/certprofiles", admin, conn, 200).findValuesAsText("name"));
        assertEquals(List.of("IssuingCA"), ok(HttpMethod.POST, "/admin/ca/ejbca/endentityprofiles/2/cas", admin, conn, 200).findValuesAsText("name"));
        assertEquals(List.of("ManagementCA", "IssuingCA"), ok(HttpMethod.POST, "/admin/ca/ejbca/cas", admin, conn, 200).findValuesAsText("name"));

        // String.replace changes every brace, but the connection text holds only its opening one,
        // so the issuer's own fields land right after it.
        JsonNode ca = ok(HttpMethod.POST, "/admin/ca/ejbca/add", admin, conn.replace("{", "{\"caName\":\"ejbca-listing\",\"endEntityProfile\":\"TLSServer\",\"certificateProfile\":\"SERVER\","), 200);
        assertEquals("CN=IssuingCA,O=EJBCA Stand-in", ca.get("caSubjectDn").asText());
        assertEquals(2, ca.get("caCerts").size());
        assertEquals(3, issuers.findById(ca.get("id").asText()).orElseThrow().getCaType());
        assertEquals(409, status(HttpMethod.POST, "/admin/ca/ejbca/add", admin, conn.replace("{", "{\"caName\":\"ejbca-listing\",")));
        assertEquals("ENDUSER", ok(HttpMethod.PATCH, "/admin/ca/ejbca/" + ca.get("id").asText(), admin, "{\"certificateProfile\":\"ENDUSER\"}", 200).get("certificateProfile").asText());
        // Pointing the issuer at another CA name refreshes caSubjectDn from that CA.
        assertEquals("CN=ManagementCA,O=EJBCA Stand-in", ok(HttpMethod.PATCH, "/admin/ca/ejbca/" + ca.get("id").asText(), admin,
                "{\"issuingCaName\":\"ManagementCA\"}", 200).get("caSubjectDn").asText());
    }

    /** A user in a team authorised for the issuer, logged in. */
    String issuingUser(String name, String issuerId) throws Exception {
        // The team is authorised for this one issuer only, and the new user joins it so that
        // requests to that issuer pass the team check.
        CertManTeam team = new CertManTeam();
        team.setName(name + "-team");
        team.setAuthorisedCas(new String[] { issuerId });
        newUser(name, "userPw1", LocalUserGroups.USER_GROUP, teams.insert(team).getId());
        return login(name, "userPw1");
    }

    String csr(String dn) throws Exception {
        CsrGeneratorSettings rsa = new CsrGeneratorSettings();
        rsa.setSignatureAlgorithm("RSA");
        rsa.setKeySize("2048");
        rsa.setHashAlgorithm("SHA256");
        // The CSR is written as a JSON string literal, quotes included, so it can be spliced in as
        // the value of "csr".
        return json.writeValueAsString(new CsrGenerator(rsa).generateCsr(dn, null));
    }

    /** Issued for the subject asked and signed by the CA's key. */
    void assertIssued(JsonNode answer, String subject, String caPem) throws Exception {
        X509Certificate cert = CertUtils.GetCertFromPem(answer.get("pemCert").asText());
        assertEquals(subject, CertUtils.GetSubjectDn(cert));
        // verify throws if any other key made the signature, which fails the test.
        cert.verify(CertUtils.GetCertFromPem(caPem).getPublicKey());
    }

    @Test
    void ejbcaIssueAndRevoke() throws Exception {
        JsonNode ca = ok(HttpMethod.POST, "/admin/ca/ejbca/add", admin, "{\"caName\":\"ejbca-issuing\",\"endEntityProfile\":\"EMPTY\",\"certificateProfile\":\"SERVER\","
                + ejbcaConnection("issuing") + "}", 200);
        String caId = ca.get("id").asText();
        String user = issuingUser("ejbca-user", caId);

        JsonNode p10 = ok(HttpMethod.POST, "/certs/requestp10", user, "{\"issuerId\":\"" + caId + "\",\"csr\":" + csr("CN=web.test,O=Test") + "}", 200);
        assertIssued(p10, "CN=web.test,O=Test", ca.get("caCerts").get(0).asText());

        ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"ejbca-rsa\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA256\"}", 200);
        // Here the server makes the key pair with the generator registered just before and returns
        // it in a PKCS#12 protected by p12Password. More than 1000 characters shows that the store
        // holds the key and chain, not nothing.
        JsonNode generated = ok(HttpMethod.POST, "/certs/request", user, "{\"issuerId\":\"" + caId + "\",\"dn\":\"CN=app.test\",\"csrGeneratorName\":\"ejbca-rsa\",\"p12Password\":\"p12Pass\"}", 200);
        assertIssued(generated, "CN=app.test", ca.get("caCerts").get(0).asText());
        assertTrue(generated.get("p12Data").asText().length() > 1000);

        assertEquals("Revoked", ok(HttpMethod.POST, "/certs/revoke", user, "{\"certId\":\"" + p10.get("id").asText() + "\",\"reason\":\"Key Compromise\"}", 200).get("status").asText());
        String serial = CertUtils.GetSerialNumberAsHex(CertUtils.GetCertFromPem(p10.get("pemCert").asText()));
        // Revoking the same hex serial again, directly on the service under the CA's DN, must
        // throw an IllegalStateException saying already revoked. That shows the route's revocation
        // reached the service.
        Exception again = assertThrows(IllegalStateException.class, () -> new EjbcaWSService(URI.create(WS_URL).toURL(), null).getEjbcaWSPort()
                .revokeCert(ca.get("caSubjectDn").asText(), serial, 1));
        assertTrue(again.getMessage().contains("already revoked"), "the revocation reached the stand-in");
    }

    /** Without a trusted key store the client key store is still set up for TLS: one its credential does not open is refused. */
    @Test
    void ejbcaClientKeyStoreIsLoadedWithoutATrustedKeyStore() throws Exception {
        String conn = "{" + ejbcaConnection("clientks") + "}";
        String otherPw = ok(HttpMethod.POST, "/admin/credentials/add/password", admin, "{\"name\":\"clientks-other\",\"password\":\"otherPw1\"}", 200).get("id").asText();
        // Only the credential id changes, swapped for one whose password does not open the JKS,
        // and the listing call then answers 422.
        assertEquals(422, status(HttpMethod.POST, "/admin/ca/ejbca/endentityprofiles", admin,
                conn.replaceAll("\"authKeyStoreCredentialId\":\"[^\"]+\"", "\"authKeyStoreCredentialId\":\"" + otherPw + "\"")));
    }

    @Test
    void microsoftCaIssueAndRevoke() throws Exception {
        String config = "ca1.test\\Test Issuing CA";
        // try-with-resources closes the MicrosoftCaStandIn at the end. It reaches the
        // application's Mongo database through the port in MONGO_ADDRESS.
        try (MicrosoftCaStandIn msCa = new MicrosoftCaStandIn("mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/certdog", config)) {
            MicrosoftCA ca = new MicrosoftCA();
            ca.setCaName("ms-issuing");
            ca.setCaType(1);
            ca.setCaConfig(config);
            ca.setMsTemplateName("WebServer");
            ca.setCaCerts(new String[] { msCa.getCaCertificatePem(config) });
            // The issuer goes straight through the repository, with its CA certificate taken from
            // msCa, instead of through an admin route.
            String caId = issuers.insert(ca).getId();
            String user = issuingUser("ms-user", caId);

            JsonNode p10 = ok(HttpMethod.POST, "/certs/requestp10", user, "{\"issuerId\":\"" + caId + "\",\"csr\":" + csr("CN=ms.test") + "}", 200);
            assertIssued(p10, "CN=ms.test", ca.getCaCerts()[0]);
            assertEquals("Revoked", ok(HttpMethod.POST, "/certs/revoke", user, "{\"certId\":\"" + p10.get("id").asText() + "\",\"reason\":\"Superseded\"}", 200).get("status").asText());
            // By the time the revoke route answers, its REVOKE agent message is already COMPLETE
            // and holds the number checked for the reason text Superseded.
            CertificateRequestMsg revoke = agentMessages.findAll().stream().filter(m -> CertificateRequestMsg.REVOKE.equals(m.getRequestType())).findFirst().orElseThrow();
            assertEquals(CertificateRequestMsg.COMPLETE, revoke.getStatus());
            assertEquals(4, revoke.getReason());

            ca.setMsTemplateName("SubCA");
            issuers.save(ca);
            // call is used because this request fails. getResolvedException returns what the
            // handler raised, and its message names the template the CA config does not publish.
            Exception refused = call(HttpMethod.POST, "/certs/requestp10", user, "{\"issuerId\":\"" + caId + "\",\"csr\":" + csr("CN=ms2.test") + "}").getResolvedException();
            assertTrue(refused.getMessage().contains("does not publish the certificate template 'SubCA'"), refused.getMessage());
        }
    }

    /** Made with no signed-in user (system context), the issuer's CA certificates are stored without an owner. */
    @Test
    void anIssuerMadeWithNoSignedInUserStoresItsCaCertificates() throws Exception {
        // The issuer is read from JSON and handed to the service directly, so no signed-in user
        // exists when its CA certificates are stored.
        EjbCa ca = json.readValue("{\"caName\":\"ejbca-system\",\"endEntityProfile\":\"EMPTY\",\"certificateProfile\":\"SERVER\"," + ejbcaConnection("system") + "}", EjbCa.class);
        ejbcaService.addNewCA(ca);
        assertNull(certs.findCertManCertificateBySubjectDn("CN=IssuingCA,O=EJBCA Stand-in").getFirst().getOwnerUserId());
    }

    @Test
    void refusedCredentialChangesAnswerClientErrors() throws Exception {
        // A password credential without a password and a userpassword credential without a
        // username are refused with 400, and renaming an unknown id gives 404.
        assertEquals(400, status(HttpMethod.POST, "/admin/credentials/add/password", admin, "{\"name\":\"no-pw\"}"));
        assertEquals(400, status(HttpMethod.POST, "/admin/credentials/add/userpassword", admin, "{\"name\":\"no-user\",\"password\":\"pw\"}"));
        assertEquals(404, status(HttpMethod.PATCH, "/admin/credentials/nosuchid", admin, "{\"name\":\"renamed\"}"));
    }
}
