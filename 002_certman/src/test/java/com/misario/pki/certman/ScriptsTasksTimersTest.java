/*
 * Exercises scripts, the tasks that run them, and the periodic jobs of GlobalAppTimerTasks against
 * a running server and its repositories. Each test logs in as an admin that is created on first
 * use. setUp points the settings at a JUnit temporary directory for script files and at the random
 * server port for the system URL. It also sets short run limits so that task runs and their locks
 * end within seconds. Tests either drive the REST API through the ApiTestBase helpers and poll
 * files the scripts write, or call a timer method directly and check the repositories afterwards.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.agent.CaAgent;
import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.model.lock.TaskLock;
import com.misario.pki.certman.model.script.Script;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.model.users.UserToken;
import com.misario.pki.certman.repositories.AgentsRepository;
import com.misario.pki.certman.repositories.ApiTokenRepository;
import com.misario.pki.certman.repositories.DeletedKeyStoreRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.RevokedApiTokenRepository;
import com.misario.pki.certman.repositories.ScriptRepository;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.repositories.TaskRepository;
import com.misario.pki.certman.repositories.TaskLockRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.ScriptService;
import com.misario.pki.certman.timers.GlobalAppTimerTasks;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Scripts, tasks that run them, and the API's clean-up and hand-out timers. */
class ScriptsTasksTimersTest extends ApiTestBase {

    /**
     * Static, so one directory serves every test in the class; script files from earlier tests can
     * still be there when the clean-up test runs.
     */
    @TempDir static Path scriptDir;
    @LocalServerPort int port;

    @Autowired SettingsRepository settings;
    @Autowired LocalUserRepository users;
    @Autowired ScriptRepository scripts;
    @Autowired TaskRepository tasks;
    @Autowired ScriptService scriptService;
    @Autowired GlobalAppTimerTasks timers;
    @Autowired DeletedKeyStoreRepository deletedKeyStores;
    @Autowired TokensRepository userTokens;
    @Autowired ApiTokenRepository apiTokens;
    @Autowired RevokedApiTokenRepository revokedApiTokens;
    @Autowired ApiTokenService apiTokenService;
    @Autowired AgentsRepository agents;
    @Autowired TaskLockRepository locks;

    String admin;
    CertManUser adminUser;

    @BeforeEach
    void setUp() throws Exception {
        // Users are not removed after a test, so the admin from an earlier test is reused; only
        // the login token is fresh each time.
        adminUser = users.findByUsername("stadmin").orElseGet(() -> newUser("stadmin", "stadminPw1", LocalUserGroups.ADMIN_GROUP));
        admin = login("stadmin", "stadminPw1");
        // Settings persist in the store, so every test rewrites them here; this also undoes the
        // 30-second limit that one test sets for itself.
        CertManSettings s = settings.findByVersion(CertManSettings.VERSION);
        s.setScriptPath(scriptDir.toString());
        s.setSystemUrl("http://127.0.0.1:" + port + "/certdog");
        s.setScriptSyncLimitSeconds(2);
        s.setScriptTotalLimitSeconds(3);   // also the time a task's lock is held
        settings.save(s);
    }

    @AfterEach
    void dropScriptsAndTasks() {
        // Only tasks and scripts are removed; users, tokens, locks and other collections carry
        // over between tests.
        tasks.deleteAll();
        scripts.deleteAll();
    }

    /**
     * Name and type are pasted into the JSON unescaped, so they must not contain quotes; the body
     * goes through the object mapper, so newlines and quotes in it are escaped. Returns the id
     * from the 200 response.
     */
    String addScript(String name, String type, String body) throws Exception {
        return ok(HttpMethod.POST, "/admin/script/add", admin, "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"script\":" + json.writeValueAsString(body) + "}", 200).get("id").asText();
    }

    @Test
    void scriptCrud() throws Exception {
        String id = addScript("greeting", "Shell", "echo hello");
        // 206 marks rejected input: an unsupported type, a name already taken by the first script,
        // and a missing script body.
        assertEquals(206, status(HttpMethod.POST, "/admin/script/add", admin, "{\"name\":\"perl\",\"type\":\"Perl\",\"script\":\"print 1\"}"));
        assertEquals(206, status(HttpMethod.POST, "/admin/script/add", admin, "{\"name\":\"greeting\",\"type\":\"Shell\",\"script\":\"echo\"}"));
        assertEquals(206, status(HttpMethod.POST, "/admin/script/add", admin, "{\"name\":\"empty\",\"type\":\"Shell\"}"));
        // Converted to a Set so that only the two type names matter and not their order.
        assertEquals(Set.of("PowerShell", "Shell"), json.convertValue(ok(HttpMethod.GET, "/admin/script/types", admin, null, 200), Set.class));
        assertTrue(ok(HttpMethod.GET, "/admin/script", admin, null, 200).findValuesAsText("name").contains("greeting"));
        // The stored hash is read before the update so the final assertion can show that a new
        // body gives a new hash.
        String hash = scripts.findById(id).orElseThrow().getScriptHash();
        JsonNode updated = ok(HttpMethod.PATCH, "/admin/script/" + id, admin, "{\"script\":\"echo bye\"}", 200);
        assertEquals("echo bye", updated.get("script").asText());
        assertEquals("greeting", ok(HttpMethod.GET, "/admin/script/" + id, admin, null, 200).get("name").asText());
        assertFalse(hash.equals(scripts.findById(id).orElseThrow().getScriptHash()));
        ok(HttpMethod.DELETE, "/admin/script/" + id, admin, null, 200);
        // A deleted script answers 422, not 404.
        assertEquals(422, status(HttpMethod.GET, "/admin/script/" + id, admin, null));
    }

    /** A PowerShell script is handed to powershell.exe: the command it would be given. */
    @Test
    void aPowerShellScriptRunsThroughPowershellExe() throws Exception {
        // The resolver lambda maps only the key "apiurl", so the argument "[apiurl]" becomes "U";
        // the other resolver always gives an empty Optional.
        Script ps = scripts.findById(addScript("ps", "PowerShell", "Write-Output $args[0]")).orElseThrow();
        List<String> command = scriptService.getScriptCommand(ps, new String[]{"[apiurl]"}, (r, key) -> key.equals("apiurl") ? "U" : null,
                r -> Optional.empty(), null).command();
        // The script file is named by the script id plus ".ps1" in the script directory and passed
        // as an absolute path after -File.
        assertEquals(List.of("powershell.exe", "-File", scriptDir.resolve(ps.getId() + ".ps1").toAbsolutePath().toString(), "U"), command);
    }

    @Test
    void tasksRunAShellScriptOnceAndOnARepeatWithAnApiToken() throws Exception {
        Path out = scriptDir.resolve("runs.txt");
        // The script calls certs/total under the API URL given as $1 with $2 as bearer token, then
        // appends "label status token" to the file in $4, e.g. "once 200 <token>".
        String scriptId = addScript("call api", "Shell", "code=$(curl -s -o /dev/null -w '%{http_code}' -H \"Authorization: Bearer $2\" \"${1}certs/total\")\n"
                + "echo \"$3 $code $2\" >> \"$4\"\n");
        String start = Instant.now().plusSeconds(1).toString();
        // Shared JSON for both tasks; it stops inside scriptArguments after a comma, so each task
        // appends its label and the output path and closes the array. runWithUser with
        // apiTokenUserId is what gives "[apitoken]" a token for the admin.
        String task = "\"enabled\":true,\"scriptId\":\"" + scriptId + "\",\"runWithUser\":true,\"apiTokenUserId\":\"" + adminUser.getId()
                + "\",\"startingAt\":\"" + start + "\",\"scriptArguments\":[\"[apiurl]\",\"[apitoken]\",";
        ok(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"once\"," + task + "\"once\",\"" + out + "\"]}", 200);
        String repeat = ok(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"repeat\",\"repeatEverySeconds\":1," + task + "\"repeat\",\"" + out + "\"]}", 200).get("id").asText();
        List<String> runs = List.of();
        // Polls every 100 ms for at most 200 rounds, about 20 s, until two "repeat" lines are
        // written.
        for (int i = 0; i < 200 && runs.stream().filter(l -> l.startsWith("repeat")).count() < 2; i++) {
            Thread.sleep(100);
            runs = Files.exists(out) ? Files.readAllLines(out) : List.of();
        }
        // The repeating task is deleted before the assertions so it stops writing even if one of
        // them fails.
        ok(HttpMethod.DELETE, "/admin/task/" + repeat, admin, null, 200);
        assertEquals(1, runs.stream().filter(l -> l.startsWith("once 200 ")).count(), runs.toString());
        assertTrue(runs.stream().filter(l -> l.startsWith("repeat 200 ")).count() >= 2, runs.toString());
        // each run had a token of its own, revoked when the script ended
        String token = runs.getFirst().split(" ")[2];
        assertEquals(401, status(HttpMethod.GET, "/certs/total", token, null));
    }

    /** A run frees the task's lock when it ends, however long the script could have taken; a repeat set to 0 stops the repeats. */
    @Test
    void aRepeatingTaskRunsEachPeriodUntilItsRepeatIsSetToZero() throws Exception {
        // With a 30-second total limit the lock could be held far longer than the 1-second period,
        // so two runs within 6 s show the lock is freed when the run ends.
        CertManSettings s = settings.findByVersion(CertManSettings.VERSION);
        s.setScriptTotalLimitSeconds(30);
        settings.save(s);
        Path out = scriptDir.resolve("beats.txt");
        String scriptId = addScript("beat", "Shell", "echo beat >> \"$1\"\n");
        String id = ok(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"beat\",\"enabled\":true,\"repeatEverySeconds\":1,\"scriptId\":\"" + scriptId
                + "\",\"startingAt\":\"" + Instant.now().plusSeconds(1) + "\",\"scriptArguments\":[\"" + out + "\"]}", 200).get("id").asText();
        // At most 60 rounds of 100 ms, the 6 s named in the assertion message.
        for (int i = 0; i < 60 && lines(out) < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(lines(out) >= 2, "runs within 6 s: " + lines(out));
        ok(HttpMethod.PATCH, "/admin/task/" + id + "/update", admin, "{\"repeatEverySeconds\":0}", 200);
        // The first pause lets a run already under way finish before the count is taken; with a
        // 1-second period the next 2.5 s would add about two lines, so an equal count shows the
        // repeats stopped.
        Thread.sleep(1000);
        long runs = lines(out);
        Thread.sleep(2500);
        assertEquals(runs, lines(out));
    }

    /**
     * Gives 0 while the script has not yet created the file.
     */
    static long lines(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file).size() : 0;
    }

    @Test
    void deletedItemsPurge() {
        DeletedKeyStoreEntry old = new DeletedKeyStoreEntry();
        // Deleted 31 days ago and expected to be purged; the second entry is inserted without
        // setting a time and must survive.
        old.setDeletedTime(Date.from(Instant.now().minus(31, ChronoUnit.DAYS)));
        String oldId = deletedKeyStores.insert(old).getId();
        String recentId = deletedKeyStores.insert(new DeletedKeyStoreEntry()).getId();
        timers.purgeDeletedItems();
        assertFalse(deletedKeyStores.existsById(oldId));
        assertTrue(deletedKeyStores.existsById(recentId));
    }

    @Test
    void userTokenCleanUp() {
        // One token expired a second ago and one expires in 600 s; only the expired one is
        // removed.
        String expired = userTokens.insert(new UserToken("t1", Date.from(Instant.now().minusSeconds(1)), "u", "127.0.0.1")).getId();
        String live = userTokens.insert(new UserToken("t2", Date.from(Instant.now().plusSeconds(600)), "u", "127.0.0.1")).getId();
        timers.cleanUpTokens();
        assertFalse(userTokens.existsById(expired));
        assertTrue(userTokens.existsById(live));
    }

    @Test
    void apiTokenCleanUp() throws Exception {
        // The expired token is also revoked, so the clean-up must remove both the token and its
        // revocation record, which is looked up by token hash.
        ApiToken expired = apiTokenService.addToken(adminUser, "old", "jwt-old", Date.from(Instant.now().minusSeconds(1)));
        apiTokenService.revokeToken(expired.getId());
        ApiToken live = apiTokenService.addToken(adminUser, "new", "jwt-new", Date.from(Instant.now().plusSeconds(600)));
        timers.cleanUpApiTokens();
        assertFalse(apiTokens.existsById(expired.getId()));
        assertFalse(revokedApiTokens.existsByTokenHash(expired.getTokenHash()));
        assertTrue(apiTokens.existsById(live.getId()));
    }

    @Test
    void agentsGetTheEncryptionKeyUnderTheirPublicKey() throws Exception {
        // The agent stores only the modulus and exponent of a fresh 2048-bit RSA key, each as
        // Base64 of its byte form.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        CaAgent agent = new CaAgent();
        agent.setFqdn("agent.test");
        agent.setAgentPublicKeyModulus(b64(pub.getModulus()));
        agent.setAgentPublicKeyExponent(b64(pub.getPublicExponent()));
        String id = agents.insert(agent).getId();
        // checkAgents writes the encryption key encrypted under the agent's public key; decrypting
        // with RSA PKCS#1 v1.5 and the private key must give the decoded bytes of
        // Crypto.EncryptionKey.
        timers.checkAgents();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(agents.findById(id).orElseThrow().getEncEncryptionKey()));
        assertArrayEquals(Base64.getDecoder().decode(Crypto.EncryptionKey), key);
    }

    /**
     * BigInteger.toByteArray is big-endian two's complement, so a modulus whose top bit is set
     * gains a leading zero byte.
     */
    static String b64(BigInteger value) {
        return Base64.getEncoder().encodeToString(value.toByteArray());
    }

    @Test
    void scriptCleanUpDeletesOnlyFilesOfNoScript() throws Exception {
        Script kept = scripts.findById(addScript("kept", "Shell", "true")).orElseThrow();
        // The kept script's file is written at its own file name, so it exists on disk whether or
        // not adding the script wrote it.
        Files.writeString(scriptDir.resolve(kept.getFullFileName()), "true");
        // Named like a script file, a fresh ObjectId plus ".sh", but no script has that id;
        // notes.txt has no such name and must survive.
        Path orphan = Files.writeString(scriptDir.resolve(new ObjectId() + ".sh"), "true");
        Path other = Files.writeString(scriptDir.resolve("notes.txt"), "mine");
        timers.cleanUpScripts();
        assertFalse(Files.exists(orphan));
        assertTrue(Files.exists(scriptDir.resolve(kept.getFullFileName())) && Files.exists(other));
    }

    @Test
    void lockCleanUpDeletesOnlyLocksOfNoTask() throws Exception {
        String scriptId = addScript("locked", "Shell", "true");
        // The task is not enabled and starts far ahead, so it never runs during the test.
        String taskId = ok(HttpMethod.POST, "/admin/task/add", admin, "{\"name\":\"later\",\"scriptId\":\"" + scriptId + "\",\"startingAt\":\"2040-01-01T00:00:00Z\"}", 200).get("id").asText();
        // Task locks are keyed "task_" plus the task id. The lock of a random id must go, while
        // the lock of the existing task and a timer lock without that prefix stay.
        String orphan = lock("task_" + new ObjectId()), ofTask = lock("task_" + taskId), timer = lock("sendEmailsGlobalAppTimerTasks");
        timers.cleanUpLocks();
        assertFalse(locks.existsById(orphan));
        assertTrue(locks.existsById(ofTask) && locks.existsById(timer));
    }

    /**
     * Inserts a lock with only its key set and returns the stored id.
     */
    String lock(String key) {
        TaskLock lock = new TaskLock();
        lock.setKey(key);
        return locks.insert(lock).getId();
    }
}
