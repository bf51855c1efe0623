/*
 * Tests the mail settings and queue, workflows fired by certificate events, and approvals of
 * requests and revocations, with certificates issued through the REST API by an EJBCA-type issuer.
 * One GreenMail SMTP server serves the whole class, and a JDK HttpServer on a loopback port
 * records webhook calls into a shared list. setUp creates the issuer, two teams and three users
 * once, logs each of them in for every test, points mail at GreenMail, and drains the queue and
 * mailboxes so each test starts with no pending mail. Tests usually act through the API, then call
 * sendQueuedEmails themselves and filter GreenMail's messages by recipient.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.email.EmailSettings;
import com.misario.pki.certman.model.email.EmailToSend;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.ApprovalRepository;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.CertificateRequestRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.EmailQueueRepository;
import com.misario.pki.certman.repositories.EmailSettingsRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.repositories.WorkflowRepository;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.service.generator.CsrGenerator;
import com.misario.pki.certman.timers.GlobalAppTimerTasks;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mail, workflows and approvals around certificates issued by an EJBCA issuer (the stand-in), with
 * GreenMail as the SMTP server and a local HTTP listener for webhooks.
 */
class WorkflowJobsTest extends ApiTestBase {

    /**
     * withPerMethodLifecycle(false) keeps one server and its mailboxes for the whole class, which
     * is why setUp purges them; dynamicPort picks a free port, read back through
     * getSmtp().getPort().
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    static HttpServer listener;
    /**
     * A copy-on-write list, because the handler adds to it on the server's threads while the tests
     * read it.
     */
    static final List<String> hooks = new CopyOnWriteArrayList<>();
    @TempDir static Path scriptDir;
    @LocalServerPort int port;

    @Autowired CertAuthorityRepository issuers;
    @Autowired TeamsRepository teams;
    @Autowired LocalUserRepository users;
    @Autowired CertificateRepository certs;
    @Autowired WorkflowRepository workflows;
    @Autowired ApprovalRepository approvals;
    @Autowired CertificateRequestRepository requests;
    @Autowired SettingsRepository settings;
    @Autowired EmailQueueRepository queue;
    @Autowired EmailSettingsRepository emailSettings;
    @Autowired EmailService emailService;
    @Autowired GlobalAppTimerTasks timers;

    static String issuerId, approversId;
    static CertManUser alice;
    String admin, aliceToken, bobToken;

    @BeforeAll
    static void startListener() throws Exception {
        // Port 0 lets the system choose a free port, read later through getAddress().getPort(); a
        // backlog of 0 takes the system default.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/hook", exchange -> {
            // Each call is recorded as the X-Source header value, then a space, then the body as
            // UTF-8. A call without the header concatenates as "null ...".
            hooks.add(exchange.getRequestHeaders().getFirst("X-Source") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
    }

    @AfterAll
    static void stopListener() {
        listener.stop(0);
    }

    @BeforeEach
    void setUp() throws Exception {
        // JUnit makes a new instance per test but static fields persist, so the issuer, teams and
        // users are created once; the instance token fields need a fresh login every time.
        if (issuerId == null) {
            EjbCa ca = new EjbCa();
            ca.setCaName("WF EJBCA");
            ca.setCaType(3);
            ca.setWebServiceUrl("http://ejbca.workflow.test/ejbcaws/ejbcaws?wsdl");
            ca.setAuthUsername("ra");
            ca.setIssuingCaName("IssuingCA");
            ca.setEndEntityProfile("EMPTY");
            ca.setCertificateProfile("SERVER");
            ca.setCaSubjectDn("CN=IssuingCA,O=EJBCA Stand-in");
            issuerId = issuers.insert(ca).getId();
            String teamId = team("WF Team");
            approversId = team("WF Approvers");
            // The requesting user and the admin share the first team; the other user is alone in
            // the approvers team.
            alice = withEmail(newUser("wfalice", "alicePw1", LocalUserGroups.USER_GROUP, teamId));
            withEmail(newUser("wfbob", "bobPw1", LocalUserGroups.USER_GROUP, approversId));
            withEmail(newUser("wfadmin", "adminPw1", LocalUserGroups.ADMIN_GROUP, teamId));
        }
        admin = login("wfadmin", "adminPw1");
        aliceToken = login("wfalice", "alicePw1");
        bobToken = login("wfbob", "bobPw1");
        // The e-mail settings job: point the mail server at GreenMail
        ok(HttpMethod.PATCH, "/admin/email/update", admin, "{\"mailServerHost\":\"127.0.0.1\",\"mailServerPort\":\"" + smtp.getSmtp().getPort()
                + "\",\"fromEmailAddress\":\"pki@wf.test\",\"sendEmailsOnCertIssue\":true,\"sendEmailsOnCertExpiry\":true}", 200);
        emailService.loadSettings();
        emailService.sendQueuedEmails();
        smtp.purgeEmailFromAllMailboxes();
    }

    /** Other test classes expect a store without certificates or approvals. */
    @AfterEach
    void dropWhatTheTestMade() {
        hooks.clear();
        workflows.deleteAll();
        approvals.deleteAll();
        certs.deleteAll();
        requests.deleteAll();
    }

    /**
     * Each team may use only the issuer, so issuerId must be set first, as setUp does before
     * calling this.
     */
    String team(String name) {
        CertManTeam team = new CertManTeam();
        team.setName(name);
        team.setAuthorisedCas(new String[]{issuerId});
        return teams.insert(team).getId();
    }

    CertManUser withEmail(CertManUser user) {
        user.setEmail(user.getUsername() + "@wf.test");
        return users.save(user);
    }

    /**
     * Builds a CSR for an RSA 2048 key with SHA256 and DN "CN=<cn>,O=WF". extra is raw JSON pasted
     * after the csr field, so it must be empty or start with a comma.
     */
    JsonNode issue(String token, String cn, String extra) throws Exception {
        CsrGeneratorSettings rsa = new CsrGeneratorSettings();
        rsa.setSignatureAlgorithm("RSA");
        rsa.setKeySize("2048");
        rsa.setHashAlgorithm("SHA256");
        String csr = new CsrGenerator(rsa).generateCsr("CN=" + cn + ",O=WF", null);
        return ok(HttpMethod.POST, "/certs/requestp10", token, "{\"caName\":\"WF EJBCA\",\"csr\":" + json.writeValueAsString(csr) + extra + "}", 200);
    }

    /**
     * enabled is always prepended, so every workflow made here is active; returns the new id.
     */
    String workflow(String body) throws Exception {
        return ok(HttpMethod.POST, "/admin/workflow/add", admin, "{\"enabled\":true," + body + "}", 200).get("id").asText();
    }

    /** Sends the queue as the mail timer does, and gives the mails GreenMail received for the address. */
    List<MimeMessage> sendAndReceive(String to) throws Exception {
        emailService.sendQueuedEmails();
        return received(to);
    }

    /**
     * Only the first recipient is compared; a message whose recipients cannot be read counts as no
     * match.
     */
    List<MimeMessage> received(String to) {
        return Arrays.stream(smtp.getReceivedMessages()).filter(m -> {
            try {
                return m.getAllRecipients()[0].toString().equals(to);
            } catch (Exception e) {
                return false;
            }
        }).toList();
    }

    /**
     * Keeps the order of the array, which one assertion relies on.
     */
    static List<String> ids(JsonNode approvals) {
        List<String> ids = new java.util.ArrayList<>();
        approvals.forEach(a -> ids.add(a.get("id").asText()));
        return ids;
    }

    /** Distinct subjects in arrival order: the mail timer may send a batch at the same time (nothing guards against a second sender). */
    static String subjects(List<MimeMessage> mails) throws Exception {
        java.util.Set<String> s = new java.util.LinkedHashSet<>();
        for (MimeMessage m : mails) {
            // Each subject ends with "|" and the set drops repeats, so two mails both titled "S"
            // give "S|".
            s.add(m.getSubject() + "|");
        }
        return String.join("", s);
    }

    @Test
    void emailSettingsAndTheQueueThatBothServicesFill() throws Exception {
        // The reminder days default to 5, 15 and 30 while the port reflects the update done in
        // setUp.
        JsonNode s = ok(HttpMethod.GET, "/admin/email", admin, null, 200);
        assertEquals(String.valueOf(smtp.getSmtp().getPort()), s.get("mailServerPort").asText());
        assertEquals("[5,15,30]", s.get("expiryReminderDays").toString());
        ok(HttpMethod.PATCH, "/admin/email/update", admin, "{\"certIssuedCcEmailAddresses\":[\"cc@wf.test\"]}", 200);
        // A partial update keeps fields it does not send: the CC list set just before survives an
        // update of the port alone.
        assertEquals("[\"cc@wf.test\"]", ok(HttpMethod.PATCH, "/admin/email/update", admin, "{\"mailServerPort\":\"" + smtp.getSmtp().getPort() + "\"}", 200)
                .get("certIssuedCcEmailAddresses").toString());
        // The CC list is cleared again so later mails in the class are not copied to it.
        ok(HttpMethod.PATCH, "/admin/email/update", admin, "{\"certIssuedCcEmailAddresses\":[]}", 200);
        // As the ACME service queues a mail (its own class name as the type hint), and as this service does
        mongo.getCollection("emailqueue").insertOne(new Document("to", "acme@wf.test").append("subject", "ACME account")
                .append("message", "ready").append("logEntry", "acme mail").append("failedToSend", false)
                .append("timeLastSendTimeMs", 0L).append("_class", "com.misario.pki.acme.model.db.EmailToSend"));
        // Queued by this service, next to the raw ACME entry, so the queue holds two mails of
        // different types.
        emailService.sendPasswordEmail("new@wf.test", "newuser", "Secret1");
        timers.sendEmails();   // sends on a thread of its own
        // Waits up to 10 s for two mails because sendEmails returns before sending; the queue is
        // then polled up to 5 s until it is empty.
        assertTrue(smtp.waitForIncomingEmail(10_000, 2));
        assertEquals("ACME account|", subjects(received("acme@wf.test")));
        assertTrue(received("new@wf.test").getFirst().getContent().toString().contains("Username: <b>newuser</b><br>Password: <b>Secret1</b>"));
        for (int i = 0; i < 50 && queue.count() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, queue.count());
    }

    @Test
    void aFailedSendIsKeptAndRetriedAfterTheResendDelay() throws Exception {
        int closed;
        // Opening and closing a socket on port 0 yields a port that nothing listens on, so the
        // send must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The test takes the first stored e-mail settings as the ones the service uses.
        EmailSettings es = emailSettings.findAll().getFirst();
        es.setMailServerPort(String.valueOf(closed));
        emailSettings.save(es);
        emailService.sendPasswordEmail("retry@wf.test", "u", "p");
        assertTrue(sendAndReceive("retry@wf.test").isEmpty());
        EmailToSend kept = queue.findAll().stream().filter(m -> m.getTo().equals("retry@wf.test")).findFirst().orElseThrow();
        assertTrue(kept.getFailedToSend());

        es.setMailServerPort(String.valueOf(smtp.getSmtp().getPort()));
        emailSettings.save(es);
        // Restoring the port is not enough: a failed mail waits out the resend delay before the
        // next try.
        assertTrue(sendAndReceive("retry@wf.test").isEmpty(), "email.resenddelay.minutes has not passed");
        kept = queue.findById(kept.getId()).orElseThrow();
        // Moving the last send time 11 minutes back puts it past that delay, so the next send
        // retries it and removes it from the queue on success.
        kept.setTimeLastSendTimeMs(kept.getTimeLastSendTimeMs() - 11 * 60_000);
        queue.save(kept);
        assertFalse(sendAndReceive("retry@wf.test").isEmpty());
        assertFalse(queue.existsById(kept.getId()));
    }

    @Test
    void issuedCertificateMailAndTheIssuedWorkflows() throws Exception {
        // Shared filter for the three workflows: issuances by the first user only; it ends with a
        // comma so the action can follow.
        String aliceFilter = "\"whereUserIds\":[\"" + alice.getId() + "\"],\"onAction\":\"Certificate Issued\",";
        // "[owneremail]" sends to the certificate owner as well as the fixed address. The expected
        // body shows "[[x]" rendered as "[x]" and the HTML tags passed through unchanged.
        workflow("\"name\":\"mail\"," + aliceFilter + "\"doAction\":\"Send Email\",\"emailAddresses\":[\"[owneremail]\",\"sec@wf.test\"],"
                + "\"emailSubject\":\"Issued [certsubject]\",\"emailBody\":\"Serial [serialnum] of [certid] <i>[[x]</i>\"}");
        // The webhook URL is given percent-encoded and the recorded call shows it was still
        // reached. The unknown "[nosuch]" stays literal in the payload.
        workflow("\"name\":\"hook\"," + aliceFilter + "\"doAction\":\"Trigger Webhook\",\"webhooks\":[\"http%3A%2F%2F127.0.0.1%3A" + listener.getAddress().getPort()
                + "%2Fhook\"],\"webhookHeader\":\"X-Source\",\"webhookHeaderValue\":\"pki\",\"webhookPayload\":\"{\\\"id\\\":\\\"[certid]\\\",\\\"dn\\\":\\\"[certsubject]\\\",\\\"x\\\":\\\"[nosuch]\\\"}\"}");
        // The script writes its first three arguments, space-separated, into the file named by the
        // fourth.
        String scriptId = ok(HttpMethod.POST, "/admin/script/add", admin, "{\"name\":\"record\",\"type\":\"Shell\",\"script\":\"echo \\\"$1 $2 $3\\\" > \\\"$4\\\"\"}", 200).get("id").asText();
        // This class does not set a script path or system URL in setUp, so they are set here;
        // "[apiurl]" becomes the system URL plus "/api/", as the last assertion shows.
        CertManSettings s = settings.findByVersion(CertManSettings.VERSION);
        s.setScriptPath(scriptDir.toString());
        s.setSystemUrl("http://127.0.0.1:" + port + "/certdog");
        settings.save(s);
        Path out = scriptDir.resolve("issued.txt");
        workflow("\"name\":\"script\"," + aliceFilter + "\"doAction\":\"Run Script\",\"scriptId\":\"" + scriptId
                + "\",\"scriptArguments\":[\"[certid]\",\"[certsubject]\",\"[apiurl]\",\"" + out + "\"]}");

        JsonNode cert = issue(aliceToken, "issued.wf.test", "");   // no extraEmails
        String id = cert.get("id").asText();
        String serial = certs.findById(id).orElseThrow().getSerialNumber();

        // The owner gets both the built-in issue mail and the workflow mail, listed in arrival
        // order.
        assertEquals("Certificate CN=issued.wf.test,O=WF Issued OK|Issued CN=issued.wf.test,O=WF|", subjects(sendAndReceive("wfalice@wf.test")));
        MimeMessage toSec = sendAndReceive("sec@wf.test").getFirst();
        assertEquals("Serial " + serial + " of " + id + " <i>[x]</i>", toSec.getContent().toString());
        assertEquals(List.of("pki {\"id\":\"" + id + "\",\"dn\":\"CN=issued.wf.test,O=WF\",\"x\":\"[nosuch]\"}"), hooks);
        // The script runs after the request returns, so its file is polled for up to 5 s.
        for (int i = 0; i < 50 && !Files.exists(out); i++) {
            Thread.sleep(100);
        }
        assertEquals(id + " CN=issued.wf.test,O=WF http://127.0.0.1:" + port + "/certdog/api/", Files.readString(out).trim());
    }

    @Test
    void workflowCrudAndValidation() throws Exception {
        // Common prefix; each case appends only the action and whatever fields it brings.
        String base = "\"name\":\"n\",\"onAction\":\"Certificate Issued\",\"doAction\":";
        // Each of these three lacks a field its action needs (addresses, a payload, approvers),
        // and each is refused with 206.
        assertEquals(206, status(HttpMethod.POST, "/admin/workflow/add", admin, "{" + base + "\"Send Email\",\"emailSubject\":\"s\",\"emailBody\":\"b\"}"));
        assertEquals(206, status(HttpMethod.POST, "/admin/workflow/add", admin, "{" + base + "\"Trigger Webhook\",\"webhooks\":[\"u\"],\"webhookTemplate\":\"{}\"}"));
        assertEquals(206, status(HttpMethod.POST, "/admin/workflow/add", admin, "{" + base + "\"Obtain Approval\",\"approvalFromType\":\"User\"}"));
        // A repeated reminder day is refused with 400 rather than 206.
        assertEquals(400, status(HttpMethod.POST, "/admin/workflow/add", admin, "{\"name\":\"n\",\"onAction\":\"Certificate Expiring\",\"expiringInDays\":[5,5],\"doAction\":\"Run Script\",\"scriptId\":\"s\"}"));
        // Created without a payload, so the read below shows the defaults: an empty payload and
        // priority 0.
        String id = workflow(base + "\"Trigger Webhook\",\"webhooks\":[\"http://127.0.0.1:9/x\"]");
        // Named "other" so that renaming the first workflow to it is refused as a duplicate. The
        // script id "s" is accepted without a matching script.
        workflow("\"name\":\"other\",\"onAction\":\"Certificate Issued\",\"doAction\":\"Run Script\",\"scriptId\":\"s\"");
        JsonNode got = ok(HttpMethod.GET, "/admin/workflow/" + id, admin, null, 200);
        assertEquals("", got.get("webhookPayload").asText());
        assertEquals(0, got.get("priority").asInt());
        assertEquals(2, ok(HttpMethod.GET, "/admin/workflow", admin, null, 200).size());
        assertEquals(7, ok(HttpMethod.PATCH, "/admin/workflow/" + id, admin, "{\"priority\":7}", 200).get("priority").asInt());
        assertEquals(206, status(HttpMethod.PATCH, "/admin/workflow/" + id, admin, "{\"name\":\"other\"}"));
        ok(HttpMethod.DELETE, "/admin/workflow/" + id, admin, null, 200);
        assertEquals(422, status(HttpMethod.GET, "/admin/workflow/" + id, admin, null));
        // After deletion both reading and deleting again answer 422.
        assertEquals(422, status(HttpMethod.DELETE, "/admin/workflow/" + id, admin, null));
    }

    @Test
    void anApprovalWorkflowHoldsARequestUntilATeamMemberDecides() throws Exception {
        // Limited to this issuer and DNs matching "held", so both "held" requests wait for a
        // member of the approvers team.
        workflow("\"name\":\"approve\",\"onAction\":\"Certificate Requested\",\"whereIssuerIds\":[\"" + issuerId + "\"],\"whereDnMatchesRegEx\":\"held\","
                + "\"doAction\":\"Obtain Approval\",\"approvalFromType\":\"Team\",\"approveTeamIds\":[\"" + approversId + "\"]");
        // A held request answers with a requestId instead of a certificate id; extraEmails adds an
        // address that also gets the decision mail.
        JsonNode held = issue(aliceToken, "held1.wf.test", ",\"extraEmails\":[\"ops@wf.test\"]");
        assertEquals("Pending Approval", held.get("status").asText());
        String first = held.get("requestId").asText();
        String second = issue(aliceToken, "held2.wf.test", "").get("requestId").asText();
        // Added only after the held requests and matching "free", so the next issue goes straight
        // through and fires it. With no header set, the record starts with "null", and
        // "[certissuer]" becomes the issuer name.
        workflow("\"name\":\"requested hook\",\"onAction\":\"Certificate Requested\",\"whereDnMatchesRegEx\":\"free\",\"doAction\":\"Trigger Webhook\",\"webhooks\":[\"http%3A%2F%2F127.0.0.1%3A"
                + listener.getAddress().getPort() + "%2Fhook\"],\"webhookPayload\":\"[certsubject] from [certissuer]\"");
        assertTrue(issue(aliceToken, "free.wf.test", "").get("id").isTextual(), "the DN does not match the workflow");
        assertEquals(List.of("null CN=free.wf.test,O=WF from WF EJBCA"), hooks);

        // Only admins may list every approval.
        assertEquals(403, status(HttpMethod.GET, "/approval", aliceToken, null));
        assertTrue(ids(ok(HttpMethod.GET, "/approval", admin, null, 200)).containsAll(List.of(first, second)));
        assertTrue(ids(ok(HttpMethod.GET, "/approval/myrequests", aliceToken, null, 200)).containsAll(List.of(first, second)));
        // The approver sees exactly the two held requests, in the order they were made.
        assertEquals(List.of(first, second), ids(ok(HttpMethod.GET, "/approval/requestsawaitingmyapproval", bobToken, null, 200)));
        assertEquals("[\"WF Approvers\"]", ok(HttpMethod.GET, "/approval/" + first + "/approvalteams", bobToken, null, 200).toString());
        // Approval is by team, so no individual approvers are listed.
        assertEquals(0, ok(HttpMethod.GET, "/approval/" + first + "/approvalusers", bobToken, null, 200).size());
        // The requester cannot approve their own request.
        assertEquals(206, status(HttpMethod.POST, "/approval/" + first + "/approve?comments=mine", aliceToken, null));

        // Approving issues the held certificate and returns its id.
        JsonNode approved = ok(HttpMethod.POST, "/approval/" + first + "/approve?comments=fine", bobToken, null, 200);
        assertEquals("Approved", approved.get("approvedStatus").asText());
        CertManCertificate cert = certs.findById(approved.get("approvedCertificateId").asText()).orElseThrow();
        assertEquals("CN=held1.wf.test,O=WF", cert.getSubjectDn());
        assertEquals("Denied", ok(HttpMethod.POST, "/approval/" + second + "/reject?comments=no", bobToken, null, 200).get("approvedStatus").asText());
        assertTrue(ids(ok(HttpMethod.GET, "/approval/myrequests/Denied", aliceToken, null, 200)).contains(second));
        String mails = subjects(sendAndReceive("wfalice@wf.test"));
        assertTrue(mails.contains("Certificate Request Approved|") && mails.contains("Certificate Request Rejected|"), mails);
        assertFalse(sendAndReceive("ops@wf.test").isEmpty());
    }

    @Test
    void anApprovalWorkflowHoldsARevocationUntilAnAdminDecides() throws Exception {
        String one = issue(aliceToken, "revoke1.wf.test", "").get("id").asText();
        String two = issue(aliceToken, "revoke2.wf.test", "").get("id").asText();
        // Revocations by the first user need any admin's approval. The certificates were issued
        // before this workflow existed, so issuance was not affected.
        workflow("\"name\":\"approve revocations\",\"onAction\":\"Certificate Revocation Requested\",\"whereUserIds\":[\"" + alice.getId()
                + "\"],\"doAction\":\"Obtain Approval\",\"approvalFromType\":\"Any Admin\"");
        JsonNode pending = ok(HttpMethod.POST, "/certs/revoke", aliceToken, "{\"certId\":\"" + one + "\",\"reason\":\"superseded\"}", 200);
        assertEquals("Pending Approval", pending.get("status").asText());
        String second = ok(HttpMethod.POST, "/certs/revoke", aliceToken, "{\"certId\":\"" + two + "\",\"reason\":\"superseded\"}", 200).get("requestId").asText();
        // A revocation waiting for approval leaves the certificate unrevoked.
        assertFalse(certs.findById(one).orElseThrow().getRevoked());
        // The member of the approvers team is no admin, so nothing waits for them.
        assertEquals(0, ok(HttpMethod.GET, "/approval/requestsawaitingmyapproval", bobToken, null, 200).size());

        ok(HttpMethod.POST, "/approval/" + pending.get("requestId").asText() + "/approve?comments=ok", admin, null, 200);
        ok(HttpMethod.POST, "/approval/" + second + "/reject?comments=keep", admin, null, 200);
        CertManCertificate revoked = certs.findById(one).orElseThrow();
        assertTrue(revoked.getRevoked());
        assertEquals("superseded", revoked.getRevocationReason());
        assertFalse(certs.findById(two).orElseThrow().getRevoked());
        String mails = subjects(sendAndReceive("wfalice@wf.test"));
        assertTrue(mails.contains("Revocation Request Approved|") && mails.contains("Revocation Request Rejected|"), mails);
    }

    @Test
    void expiryRemindersAndExpiryWorkflowsThroughTheExpiryTimer() throws Exception {
        CertManCertificate cert = certs.findById(issue(aliceToken, "expiring.wf.test", "").get("id").asText()).orElseThrow();
        // 108 hours is 4.5 days, which lies inside the 5-day window and appears as "4.5" in the
        // workflow subject.
        cert.setValidTo(Date.from(Instant.now().plus(108, ChronoUnit.HOURS)));   // inside the 5-day reminder window
        certs.save(cert);
        workflow("\"name\":\"expiry\",\"onAction\":\"Certificate Expiring\",\"expiringInDays\":[5],\"whereIssuerIds\":[\"" + issuerId
                + "\"],\"doAction\":\"Send Email\",\"emailAddresses\":[\"expiry@wf.test\"],\"emailSubject\":\"[certsubject] in [daystoexpiry] days\",\"emailBody\":\"renew\"}");
        // Sending to an address nobody uses just flushes the issue mail; the purge then leaves
        // only what the expiry timer queues.
        sendAndReceive("nobody");
        smtp.purgeEmailFromAllMailboxes();

        timers.checkCertExpiry();
        assertEquals("Expiry Notification for CN=expiring.wf.test,O=WF|CN=expiring.wf.test,O=WF in 4.5 days|", subjects(sendAndReceive("wfalice@wf.test")));
        assertFalse(sendAndReceive("expiry@wf.test").isEmpty());
    }

    @Test
    void anImportedCertificateWithoutCsrRenewsByDn() throws Exception {
        JsonNode issued = issue(aliceToken, "imported.wf.test", "");
        // The certificate is deleted and its PEM imported back, so the new record has no CSR and
        // its renewal URL ends in "/renewal/dn/" plus the new id.
        ok(HttpMethod.DELETE, "/certs/" + issued.get("id").asText(), aliceToken, null, 200);
        workflow("\"name\":\"imported\",\"onAction\":\"Certificate Imported\",\"doAction\":\"Send Email\",\"emailAddresses\":[\"imp@wf.test\"],"
                + "\"emailSubject\":\"imported\",\"emailBody\":\"[certrenewurl]\"");
        String id = ok(HttpMethod.POST, "/certs/import", aliceToken, "{\"certData\":" + json.writeValueAsString(issued.get("pemCert").asText()) + "}", 200).get("id").asText();
        assertTrue(sendAndReceive("imp@wf.test").getFirst().getContent().toString().endsWith("/renewal/dn/" + id));
    }

    /** A script that stands in for approval and cannot start (it was deleted) rejects the revocation. */
    @Test
    void aScriptApprovalThatCannotStartRejects() throws Exception {
        String id = issue(aliceToken, "gate.wf.test", "").get("id").asText();
        String scriptId = ok(HttpMethod.POST, "/admin/script/add", admin, "{\"name\":\"gate\",\"type\":\"Shell\",\"script\":\"exit 0\"}", 200).get("id").asText();
        // The script stands in for approval. It is deleted before the revocation, so it cannot
        // start, the request answers 422 and the certificate stays valid.
        workflow("\"name\":\"gate\",\"onAction\":\"Certificate Revocation Requested\",\"doAction\":\"Run Script\",\"scriptId\":\"" + scriptId + "\",\"useScriptAsApproval\":true");
        ok(HttpMethod.DELETE, "/admin/script/" + scriptId, admin, null, 200);
        assertEquals(422, status(HttpMethod.POST, "/certs/revoke", aliceToken, "{\"certId\":\"" + id + "\",\"reason\":\"superseded\"}"));
        assertFalse(certs.findById(id).orElseThrow().getRevoked());
    }

    /** A server that leaves the sending to another one, started before the mail server was set. */
    @Test
    void aServerThatDoesNotSendQueuesMailOnceTheSettingsAreUpdated() throws Exception {
        // The Spring proxy is unwrapped so the fields are set on the service object itself.
        // Turning off sending and removing the sender mimics a server that leaves delivery to
        // another one.
        Object service = AopTestUtils.getUltimateTargetObject(emailService);
        ReflectionTestUtils.setField(service, "serverSendEmails", false);
        ReflectionTestUtils.setField(service, "mailSender", null);
        try {
            ok(HttpMethod.PATCH, "/admin/email/update", admin, "{\"mailServerHost\":\"127.0.0.1\",\"mailServerPort\":\"" + smtp.getSmtp().getPort() + "\"}", 200);
            emailService.sendPasswordEmail("late@wf.test", "late", "Secret1");
            // Updating the settings on such a server still queues the mail rather than losing it.
            assertTrue(queue.findAll().stream().anyMatch(m -> m.getTo().equals("late@wf.test")));
        } finally {
            // Only the sending flag is restored here; the sender field stays as the test left it.
            ReflectionTestUtils.setField(service, "serverSendEmails", true);
        }
    }
}
