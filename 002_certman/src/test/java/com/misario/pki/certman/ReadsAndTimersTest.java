/*
 * Exercises read-only REST routes on empty stores through the ApiTestBase helpers, then checks the
 * dashboard's monthly issued-certificate bars by calling DashboardService directly. The route
 * tests make their own user, log in, and pass the returned token string to every call, checking
 * status codes and JSON list sizes. The dashboard test has no HTTP request, so it puts an
 * authentication into the thread's security context itself and always clears it, with the
 * certificates collection, in a finally block.
 */
package com.misario.pki.certman;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.dashboard.DashboardWidget;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.service.DashboardService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReadsAndTimersTest extends ApiTestBase {

    /**
     * Called without going through HTTP, so its caller identity can only come from
     * SecurityContextHolder.
     */
    @Autowired DashboardService dashboard;

    @Test
    void approvalsOnAnEmptyStore() throws Exception {
        newUser("approver", "approverPw1", LocalUserGroups.ADMIN_GROUP);
        String admin = login("approver", "approverPw1");
        // Every listed route must answer 200 with an empty JSON array; the path doubles as the
        // assertion message so a failure names its route.
        for (String path : new String[]{"/approval", "/approval/myrequests", "/approval/myrequests/Approved",
                "/approval/requestsawaitingmyapproval", "/approval/none/approvalusers", "/approval/none/approvalteams"}) {
            assertEquals(0, ok(HttpMethod.GET, path, admin, null, 200).size(), path);
        }
        // An unrecognised status segment such as Maybe still answers 206 rather than an error,
        // unlike Approved above, which lists normally.
        assertEquals(206, status(HttpMethod.GET, "/approval/myrequests/Maybe", admin, null));
        // Reading a single request by an unknown id answers 422, while approving or rejecting that
        // same id below answers 206.
        assertEquals(422, status(HttpMethod.GET, "/approval/none", admin, null));
        // The code answers "nothing waiting for you" with 206 and its message
        assertEquals(206, status(HttpMethod.POST, "/approval/none/approve?comments=ok", admin, null));
        assertEquals(206, status(HttpMethod.POST, "/approval/none/reject?comments=no", admin, null));
    }

    @Test
    void certificateReadsOnAnEmptyStore() throws Exception {
        newUser("reader", "readerPw1", LocalUserGroups.USER_GROUP);
        String user = login("reader", "readerPw1");
        for (String path : new String[]{"/certs", "/certs/issuers", "/certs/owners", "/certs/allcsrs"}) {
            assertEquals(0, ok(HttpMethod.GET, path, user, null, 200).size(), path);
        }
        // The total comes back as a bare number in plain text, not JSON, so the raw body is
        // compared with "0".
        assertEquals("0", call(HttpMethod.GET, "/certs/total", user, null).getResponse().getContentAsString());
        // Pins the order of the reason list: "hold" must sit at index 6.
        assertEquals("hold", ok(HttpMethod.GET, "/certs/revocationreasons", user, null, 200).get(6).asText());
        // Even with no certificates stored, the caller is offered as the first available owner.
        assertEquals("reader", ok(HttpMethod.GET, "/certs/availableowners", user, null, 200).get(0).get("username").asText());
        assertEquals(0, ok(HttpMethod.GET, "/certs/availableteams", user, null, 200).size());
        // A search with every filter set still gives an empty array; the date bounds are ISO-8601
        // instants in UTC.
        assertEquals(0, ok(HttpMethod.POST, "/certs/search", user, "{\"status\":\"active\",\"subjectDn\":\"CN=a, O=b\","
                + "\"validToFrom\":\"2020-01-01T00:00:00Z\",\"validToTo\":\"2040-01-01T00:00:00Z\"}", 200).size());
        assertEquals(404, status(HttpMethod.GET, "/certs/nothing", user, null));
    }

    /** A certificate issued at noon on the last day of last month counts in that month's bar (slot 10 of 12). */
    @Test
    void theMonthlyIssuedBarsCountTheLastDay() {
        // An ADMIN test token with null credentials stands in for a logged-in user for the
        // duration of the try block.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("dash", null, "ROLE_ADMIN"));
        try {
            // Comparing against a count taken first keeps the test valid when certificates from
            // other tests already fall in that month.
            int before = issuedByMonth()[10];
            CertManCertificate cert = new CertManCertificate();
            // Example: run on 15 March, minusMonths(1) gives 15 February, lastDayOfMonth moves it
            // to the 28th or 29th, and atTime(12, 0) places it at local noon, well inside that
            // final day.
            cert.setValidFrom(Date.from(LocalDate.now().minusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
            // Inserted straight into Mongo with only validFrom set, bypassing the REST layer
            // entirely.
            mongo.insert(cert);
            assertEquals(before + 1, issuedByMonth()[10]);
        } finally {
            SecurityContextHolder.clearContext();
            removeAll("certificates");
        }
    }

    /**
     * Finds the widget by its display name; orElseThrow fails the test if no widget carries that
     * name.
     */
    int[] issuedByMonth() {
        return dashboard.getSummary().stream().filter(w -> w.getName().equals("Show Certs Issued By Month")).findFirst().map(DashboardWidget::getDataPoints).orElseThrow();
    }
}
