/*
 * Drives the administrator endpoints for settings, key generators, scheduled tasks and ACME
 * services end to end, signed in as an admin named root. Each test makes its records through the
 * API, checks the status codes for duplicate and invalid input, then reads the stored state back
 * through the API or straight from the repositories. Some steps skip the API to set up state it
 * cannot, such as inserting a script or an ACME account or moving a token's expiry, and the token
 * timer is called directly. The store is shared between tests, so the counts asserted here depend
 * on other tests removing what they add.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.pki.certman.model.acme.AcmeAccount;
import com.misario.pki.certman.model.acme.AcmeConfig;
import com.misario.pki.certman.model.script.Script;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.AcmeAccountsRepository;
import com.misario.pki.certman.repositories.AcmeConfigRepository;
import com.misario.pki.certman.repositories.ApiTokenRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.ScriptRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.timers.GlobalAppTimerTasks;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminJobsTest extends ApiTestBase {

    @Autowired ScriptRepository scripts;
    @Autowired LocalUserRepository users;
    @Autowired TeamsRepository teams;
    @Autowired ApiTokenRepository apiTokens;
    @Autowired AcmeAccountsRepository accounts;
    @Autowired AcmeConfigRepository acmeConfigs;
    @Autowired GlobalAppTimerTasks globalTimers;
    @Autowired EmailService emailService;

    String admin;

    /**
     * The store outlives a single test, so root is made only if absent; a fresh session token is
     * still fetched before every test.
     */
    @BeforeEach
    void loginAdmin() throws Exception {
        if (users.findByUsername("root").isEmpty()) {
            newUser("root", "rootPw1", LocalUserGroups.ADMIN_GROUP);
        }
        admin = login("root", "rootPw1");
    }

    @Test
    void settings() throws Exception {
        JsonNode s = ok(HttpMethod.GET, "/admin/settings", admin, null, 200);
        ((com.fasterxml.jackson.databind.node.ObjectNode) s).put("systemUrl", "https://pki.test/app").put("usersCanSeeCerts", 2);
        JsonNode updated = ok(HttpMethod.PATCH, "/admin/settings/update", admin, s.toString(), 200);
        assertEquals(2, updated.get("usersCanSeeCerts").asInt());
        assertEquals("https://pki.test/app", ok(HttpMethod.GET, "/admin/settings/serverdetails", admin, null, 200).get("systemUrl").asText());
        assertEquals("1.17.0", ok(HttpMethod.GET, "/admin/settings/serverdetails", admin, null, 200).get("version").asText());
        // getUltimateTargetObject unwraps any Spring proxy, so the reflective call finds
        // initialise on the service's own class; the next read shows that the saved systemUrl
        // survived it.
        ReflectionTestUtils.invokeMethod(AopTestUtils.<Object>getUltimateTargetObject(emailService), "initialise");   // as the next start does
        assertEquals("https://pki.test/app", ok(HttpMethod.GET, "/admin/settings", admin, null, 200).get("systemUrl").asText());
    }

    @Test
    void generators() throws Exception {
        // The RSA generator's id is kept for the update, get and delete steps that follow.
        String id = ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"rsa\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA256\"}", 200).get("id").asText();
        ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"ec\",\"signatureAlgorithm\":\"ECDSA\",\"ellipticCurveName\":\"secp256r1\",\"hashAlgorithm\":\"SHA256\"}", 200);
        // An ML-DSA generator comes back with SHA-512 although SHA256 was asked for.
        assertEquals("SHA-512", ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"pq\",\"signatureAlgorithm\":\"ML-DSA-65\",\"hashAlgorithm\":\"SHA256\"}", 200).get("hashAlgorithm").asText());
        // A second generator with a taken name is refused with 409; DSA, or RSA without a keySize,
        // is refused with 400.
        assertEquals(409, status(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"rsa\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA256\"}"));
        assertEquals(400, status(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"dsa\",\"signatureAlgorithm\":\"DSA\"}"));
        assertEquals(400, status(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"rsa2\",\"signatureAlgorithm\":\"RSA\",\"hashAlgorithm\":\"SHA256\"}"));
        // Three means rsa, ec and pq, so none of the refused adds was stored. The count also needs
        // no generator left over from other tests, which is why the other generator test here
        // deletes its own.
        assertEquals(3, ok(HttpMethod.GET, "/admin/generators", admin, null, 200).size());
        assertEquals("3072", ok(HttpMethod.PATCH, "/admin/generators/" + id + "/update", admin, "{\"keySize\":\"3072\"}", 200).get("keySize").asText());
        // Renaming to the name ec already holds gives 409, and the read after it shows the earlier
        // keySize change was kept.
        assertEquals(409, status(HttpMethod.PATCH, "/admin/generators/" + id + "/update", admin, "{\"name\":\"ec\"}"));
        assertEquals("3072", ok(HttpMethod.GET, "/admin/generators/" + id, admin, null, 200).get("keySize").asText());
        ok(HttpMethod.DELETE, "/admin/generators/" + id, admin, null, 200);
        assertEquals(404, status(HttpMethod.GET, "/admin/generators/" + id, admin, null));
    }

    @Test
    void tasks() throws Exception {
        Script script = new Script();
        script.setName("hello");
        script.setType("Shell");
        script.setScript("echo hello");
        String scriptId = scripts.insert(script).getId();

        // An empty scriptId is refused with 400 before any task exists.
        assertEquals(400, status(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"t\",\"scriptId\":\"\",\"startingAt\":\"2040-01-01T00:00:00Z\"}"));
        // Instant.toString gives the ISO-8601 form, such as 2040-01-01T00:00:00Z, that startingAt
        // takes.
        String start = Instant.now().plus(1, ChronoUnit.DAYS).toString();
        String id = ok(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"t\",\"scriptId\":\"" + scriptId + "\",\"enabled\":true,\"repeatEverySeconds\":3600,\"startingAt\":\"" + start + "\"}", 200).get("id").asText();
        // The same task name again answers 409, even with fewer fields.
        assertEquals(409, status(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"t\",\"scriptId\":\"" + scriptId + "\",\"startingAt\":\"" + start + "\"}"));
        assertEquals(1, ok(HttpMethod.GET, "/admin/task", admin, null, 200).size());
        assertEquals("daily", ok(HttpMethod.PATCH, "/admin/task/" + id + "/update", admin, "{\"description\":\"daily\",\"enabled\":false}", 200).get("description").asText());
        assertFalse(ok(HttpMethod.GET, "/admin/task/" + id, admin, null, 200).get("enabled").asBoolean());
        ok(HttpMethod.DELETE, "/admin/task/" + id, admin, null, 200);
        // A deleted task answers 422 here, where a deleted generator answered 404.
        assertEquals(422, status(HttpMethod.GET, "/admin/task/" + id, admin, null));
    }

    @Test
    void acmeServices() throws Exception {
        // With autoGenerateUserAndTeam true, the service makes its own user, team and API token,
        // and their ids come back in the answer.
        JsonNode config = ok(HttpMethod.POST, "/admin/acme/add", admin, "{\"name\":\"Web Servers\",\"alias\":\"web\",\"certdogIssuerId\":\"issuer1\","
                + "\"certdogApiUrl\":\"http://127.0.0.1/api\",\"baseUrl\":\"http://127.0.0.1:8081\",\"autoGenerateUserAndTeam\":true}", 200);
        String id = config.get("id").asText();
        String userId = config.get("certdogUserId").asText();
        String teamId = config.get("certdogTeamId").asText();
        // The generated username carries the service name with its space removed, so "Web Servers"
        // becomes "WebServers".
        assertTrue(users.findById(userId).orElseThrow().getUsername().startsWith("ACMEUser-WebServers-"));
        assertEquals("issuer1", teams.findById(teamId).orElseThrow().getAuthorisedCas()[0]);
        ApiToken token = apiTokens.findAllByUserId(userId)[0];
        // Whole days come from integer division of milliseconds: a 90-day token made a moment ago
        // has slightly under 90 days left and gives 89, hence the range.
        long days = (token.getExpiry().getTime() - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(days >= 89 && days <= 90, "90-day API token");
        // The stored token is encrypted; decrypting it gives a bearer token that is accepted like
        // any API token.
        String clearToken = Crypto.DecryptPassword(config.get("certdogAuthTokenEncrypted").asText());
        assertEquals(200, status(HttpMethod.GET, "/certs", clearToken, null));   // the token the ACME service uses
        // The renewal timer replaces a token near its end under a newer epoch, the ACME service's cue to reload it
        AcmeConfig expiring = acmeConfigs.findById(id).orElseThrow();
        // A date one day from now puts the token near its end, so checkAcmeTokens below takes it
        // for renewal.
        expiring.setCertdogAuthTokenExpiry(Date.from(Instant.now().plus(1, ChronoUnit.DAYS)));
        acmeConfigs.save(expiring);
        globalTimers.checkAcmeTokens();
        AcmeConfig renewed = acmeConfigs.findById(id).orElseThrow();
        assertTrue(renewed.getLastUpdateEpoch() > expiring.getLastUpdateEpoch());
        assertFalse(renewed.getCertdogAuthTokenEncrypted().equals(expiring.getCertdogAuthTokenEncrypted()));

        // A second service named Web Servers is refused with 400, not the 409 used for generators,
        // even under a new alias.
        assertEquals(400, status(HttpMethod.POST, "/admin/acme/add", admin, "{\"name\":\"Web Servers\",\"alias\":\"web2\",\"certdogIssuerId\":\"i\",\"certdogApiUrl\":\"u\",\"baseUrl\":\"b\",\"autoGenerateUserAndTeam\":true}"));
        assertEquals(1, ok(HttpMethod.GET, "/admin/acme", admin, null, 200).size());
        assertEquals("web", ok(HttpMethod.GET, "/admin/acme/" + id, admin, null, 200).get("alias").asText());
        // Changing the issuer also changes the authorised CA of the generated team, as the team
        // read below shows.
        JsonNode updated = ok(HttpMethod.PATCH, "/admin/acme/" + id, admin, "{\"certdogIssuerId\":\"issuer2\",\"serviceEnabled\":true}", 200);
        assertTrue(updated.get("serviceEnabled").asBoolean());
        assertEquals("issuer2", teams.findById(teamId).orElseThrow().getAuthorisedCas()[0]);

        JsonNode eab = ok(HttpMethod.POST, "/admin/acme/neweabkey", admin, "{\"acmeServiceId\":\"" + id + "\",\"userId\":\"" + userId + "\"}", 200);
        String kid = eab.get("kid").asText();
        assertEquals(43, eab.get("key").asText().length());
        // Once created, an EAB key's secret is no longer given out; only the creation answer above
        // carried it.
        assertEquals("", ok(HttpMethod.GET, "/admin/acme/eabkey/" + kid, admin, null, 200).get("key").asText());
        assertEquals(1, ok(HttpMethod.GET, "/admin/acme/eabkeys", admin, null, 200).size());
        assertEquals(1, ok(HttpMethod.GET, "/admin/acme/eabkeys/" + id, admin, null, 200).size());
        ok(HttpMethod.DELETE, "/admin/acme/eabkey/" + kid, admin, null, 200);
        // After deletion the kid is unknown and answers 400.
        assertEquals(400, status(HttpMethod.GET, "/admin/acme/eabkey/" + kid, admin, null));

        // No endpoint here creates accounts, so one is inserted straight into the repository for
        // the service.
        AcmeAccount account = new AcmeAccount();
        account.setAcmeServiceId(id);
        account.setStatus("valid");
        account.setCreatedAt(new Date());
        String accountKid = accounts.insert(account).getKid();
        assertEquals(1, ok(HttpMethod.GET, "/admin/acme/accounts/" + id, admin, null, 200).size());
        // Deactivate and revoke each return the account with its new status, and revoke still
        // works on a deactivated account.
        assertEquals("deactivated", ok(HttpMethod.POST, "/admin/acme/accounts/deactivate/" + accountKid, admin, null, 200).get("status").asText());
        assertEquals("revoked", ok(HttpMethod.POST, "/admin/acme/accounts/revoke/" + accountKid, admin, null, 200).get("status").asText());

        ok(HttpMethod.DELETE, "/admin/acme/" + id, admin, null, 200);
        // Deleting a service that generated its user and team removes them, along with its
        // accounts.
        assertTrue(users.findById(userId).isEmpty() && teams.findById(teamId).isEmpty() && accounts.findById(accountKid).isEmpty());
        // A deleted service answers 400, not 404.
        assertEquals(400, status(HttpMethod.GET, "/admin/acme/" + id, admin, null));
    }

    @Test
    void generatorUpdatesAreCheckedAsAddsAre() throws Exception {
        String id = ok(HttpMethod.POST, "/admin/generators/add", admin, "{\"name\":\"checked\",\"signatureAlgorithm\":\"RSA\",\"keySize\":\"2048\",\"hashAlgorithm\":\"SHA256\"}", 200).get("id").asText();
        // A PATCH runs the same checks as an add: DSA is refused, and moving to ML-DSA-44 forces
        // SHA-512 over the stored SHA256.
        assertEquals(400, status(HttpMethod.PATCH, "/admin/generators/" + id + "/update", admin, "{\"signatureAlgorithm\":\"DSA\"}"));
        assertEquals("SHA-512", ok(HttpMethod.PATCH, "/admin/generators/" + id + "/update", admin, "{\"signatureAlgorithm\":\"ML-DSA-44\"}", 200).get("hashAlgorithm").asText());
        // Deleting the generator keeps the count in generators() right, whatever order the tests
        // run in.
        ok(HttpMethod.DELETE, "/admin/generators/" + id, admin, null, 200);
    }

    /** An ACME service on an existing team and user: a partial update keeps its numbers, a new user gets the token, delete leaves the team and user. */
    @Test
    void acmeServiceOnAnExistingTeamAndUser() throws Exception {
        CertManTeam shared = new CertManTeam();
        shared.setName("shared");
        String teamId = teams.insert(shared).getId();
        String first = newUser("acme-first", "firstPw1", LocalUserGroups.USER_GROUP, teamId).getId();
        String second = newUser("acme-second", "secondPw1", LocalUserGroups.USER_GROUP, teamId).getId();
        // No autoGenerateUserAndTeam is sent here, so the service is tied to the existing team and
        // the first user.
        String id = ok(HttpMethod.POST, "/admin/acme/add", admin, "{\"name\":\"Shared\",\"alias\":\"shared\",\"certdogIssuerId\":\"issuer1\",\"certdogApiUrl\":\"http://127.0.0.1/api\","
                + "\"baseUrl\":\"http://127.0.0.1:8081\",\"certdogTeamId\":\"" + teamId + "\",\"certdogUserId\":\"" + first + "\"}", 200).get("id").asText();
        // The update names only the team and user, so the service's other numbers must survive
        // from what was stored.
        JsonNode updated = ok(HttpMethod.PATCH, "/admin/acme/" + id, admin, "{\"certdogTeamId\":\"" + teamId + "\",\"certdogUserId\":\"" + second + "\",\"autoGenerateUserAndTeam\":true}", 200);
        assertEquals(600, updated.get("orderExpirySeconds").asInt());
        assertEquals(16, updated.get("numNonceBytes").asInt());
        assertEquals(1, apiTokens.findAllByUserId(second).length, "the token is now the new user's");
        ok(HttpMethod.DELETE, "/admin/acme/" + id, admin, null, 200);
        // Although the update sent autoGenerateUserAndTeam true, the given team and user outlive
        // the delete.
        assertTrue(teams.findById(teamId).isPresent() && users.findById(second).isPresent());
    }

    /** The token timer goes on past a service whose user is gone. */
    @Test
    void acmeTokenTimerRenewsTheServicesAfterOneItCannotRenew() throws Exception {
        // Both services share one unnamed team, and each has its own user.
        String teamId = teams.insert(new CertManTeam()).getId();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            String userId = newUser("acme-timer" + i, "timerPw1", LocalUserGroups.USER_GROUP, teamId).getId();
            ids[i] = ok(HttpMethod.POST, "/admin/acme/add", admin, "{\"name\":\"Timer" + i + "\",\"alias\":\"timer" + i + "\",\"certdogIssuerId\":\"issuer1\",\"certdogApiUrl\":\"u\","
                    + "\"baseUrl\":\"b\",\"certdogTeamId\":\"" + teamId + "\",\"certdogUserId\":\"" + userId + "\"}", 200).get("id").asText();
            AcmeConfig expiring = acmeConfigs.findById(ids[i]).orElseThrow();
            // Both tokens are put a day from their end so the timer takes both.
            expiring.setCertdogAuthTokenExpiry(Date.from(Instant.now().plus(1, ChronoUnit.DAYS)));
            acmeConfigs.save(expiring);
        }
        // Removing the first service's user leaves that service unable to get a new token.
        users.deleteById(acmeConfigs.findById(ids[0]).orElseThrow().getCertdogUserId());
        String before = acmeConfigs.findById(ids[1]).orElseThrow().getCertdogAuthTokenEncrypted();
        globalTimers.checkAcmeTokens();
        // The second service got a new token even though the first one failed.
        assertFalse(before.equals(acmeConfigs.findById(ids[1]).orElseThrow().getCertdogAuthTokenEncrypted()));
        // Both services are removed, because acmeServices expects to find exactly one in the
        // shared store.
        acmeConfigs.deleteAll();
    }
}
