package com.misario.pki.certman;

import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.model.users.UserToken;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.security.SecurityConfig;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.service.TeamsService;
import com.misario.pki.certman.utils.UserUtils;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.server.ResponseStatusException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * Checks sign-in and access rules against the running application: the first-start admin and
 * settings, password login and roles, session and API token lifetimes, and team IP white lists.
 * Most tests make their own user and sign in, then change the stored user, token or team straight
 * in the repositories to show that the next call is refused or let through. The last two tests run
 * outside the HTTP path: one sets an authentication directly, and one starts a small context
 * holding only the security set-up.
 */
class AuthTest extends ApiTestBase {

    @Autowired LocalUserRepository users;
    @Autowired TeamsRepository teams;
    @Autowired TokensRepository tokens;
    @Autowired SettingsRepository settings;
    @Autowired JwtTokenProvider jwt;
    @Autowired ApiTokenService apiTokens;

    @Test
    void firstStartMakesSettingsKeyAndOneAdministrator() {
        // The settings record made at first start already holds a non-empty key and the version-2
        // key format.
        CertManSettings s = settings.findByVersion(CertManSettings.VERSION);
        assertFalse(s.getEncryptionKeyUnderMaster().isEmpty());
        assertEquals(CertManSettings.ENCRYPTION_KEY_VERSION_2, s.getEncryptionKeyVersion());
        CertManUser admin = users.findByUsername("admin").orElseThrow();
        assertTrue(admin.isEnabled() && admin.isAdmin());
        assertTrue(admin.getPassword().startsWith("$2"), "BCrypt hash");
        userService.createFirstAdmin();   // users exist now: no second one
        // The admin is counted by name, because the test classes share the store and other admins
        // exist.
        assertEquals(1, users.findAll().stream().filter(u -> u.getUsername().equals("admin")).count());
    }

    @Test
    void loginAndRoles() throws Exception {
        newUser("alice", "alicePw1", LocalUserGroups.ADMIN_GROUP);
        newUser("bob", "bobPw1", LocalUserGroups.USER_GROUP);

        MvcResult wrong = call(HttpMethod.POST, "/login", null, "{\"username\":\"alice\",\"password\":\"nope\"}");
        assertEquals(401, wrong.getResponse().getStatus());
        // A wrong password gets a 401 that carries a reason, and an unknown user gets the same
        // status.
        assertNotNull(((ResponseStatusException) wrong.getResolvedException()).getReason());
        assertEquals(401, status(HttpMethod.POST, "/login", null, "{\"username\":\"nobody\",\"password\":\"x\"}"));

        assertEquals(401, status(HttpMethod.GET, "/admin/settings", null, null));
        // A malformed bearer token is refused with 401, the same as no token at all.
        assertEquals(401, status(HttpMethod.GET, "/certs", "not.a.token", null));
        String admin = login("alice", "alicePw1");
        String user = login("bob", "bobPw1");
        assertEquals(200, status(HttpMethod.GET, "/admin/settings", admin, null));
        assertEquals(403, status(HttpMethod.GET, "/admin/settings", user, null));
        assertEquals(200, status(HttpMethod.GET, "/certs", user, null));
        // Plain users may list generators, while settings stay for admins.
        assertEquals(200, status(HttpMethod.GET, "/admin/generators", user, null));
        assertEquals(403, status(HttpMethod.GET, "/approval", user, null));   // ApprovalService: admins only

        CertManUser bob = users.findByUsername("bob").orElseThrow();
        // Disabling the stored user stops both its existing session token and any new login.
        bob.setEnabled(false);
        users.save(bob);
        assertEquals(401, status(HttpMethod.GET, "/certs", user, null));
        assertEquals(401, status(HttpMethod.POST, "/login", null, "{\"username\":\"bob\",\"password\":\"bobPw1\"}"));
    }

    @Test
    void userTokenNeedsItsSessionRowAndIdleExpiry() throws Exception {
        newUser("carol", "carolPw1", LocalUserGroups.USER_GROUP);
        String token = login("carol", "carolPw1");
        assertEquals(200, status(HttpMethod.GET, "/certs", token, null));

        UserToken row = tokens.findByToken(token).orElseThrow();
        // An expiry a second in the past marks the session idle; the next call is refused and
        // removes the row.
        row.setExpiry(new Date(System.currentTimeMillis() - 1000));
        tokens.save(row);
        assertEquals(401, status(HttpMethod.GET, "/certs", token, null));
        assertTrue(tokens.findByToken(token).isEmpty(), "the idle session is removed");

        String unstored = login("carol", "carolPw1");
        // The JWT itself is still good, but without its session row it no longer passes.
        tokens.deleteByToken(unstored);   // logged out
        assertEquals(401, status(HttpMethod.GET, "/certs", unstored, null));
    }

    @Test
    void apiTokensExpireAndCanBeRevoked() throws Exception {
        CertManUser dave = newUser("dave", "davePw1", LocalUserGroups.USER_GROUP);
        // The token is recorded with the expiry read back from the JWT itself.
        String token = jwt.createApiToken("dave", 600);
        ApiToken record = apiTokens.addToken(dave, "t", token, jwt.getExpiryFromToken(token));
        assertEquals(token, record.getToken());
        assertEquals(200, status(HttpMethod.GET, "/certs", token, null));
        // An API token carries its user's role, so a plain user's token cannot reach admin
        // settings.
        assertEquals(403, status(HttpMethod.GET, "/admin/settings", token, null));

        apiTokens.revokeToken(record.getId());
        assertTrue(apiTokens.isTokenRevoked(token));
        // A revoked token is refused even though it has not expired.
        assertEquals(401, status(HttpMethod.GET, "/certs", token, null));

        // A negative lifetime makes a token that is expired from the start.
        String expired = jwt.createApiToken("dave", -5);
        assertEquals(401, status(HttpMethod.GET, "/certs", expired, null));
    }

    @Test
    void teamIpWhiteListLimitsCallers() throws Exception {
        CertManTeam team = new CertManTeam();
        team.setName("net");
        // Entries are comma-separated, each either a single address or a range between two
        // addresses; none covers 127.0.0.1.
        team.setIpWhiteList("10.1.1.1,10.2.0.0-10.2.255.255");
        team = teams.insert(team);
        newUser("erin", "erinPw1", LocalUserGroups.USER_GROUP, team.getId());
        String token = login("erin", "erinPw1");
        assertEquals(401, status(HttpMethod.GET, "/certs", token, null));   // MockMvc calls from 127.0.0.1

        team.setIpWhiteList("10.1.1.1,127.0.0.*");
        teams.save(team);
        assertEquals(200, status(HttpMethod.GET, "/certs", token, null));
    }

    @Test
    void whiteListEntriesMayFollowASpace() throws Exception {
        CertManTeam team = new CertManTeam();
        team.setName("spaced net");
        // The space after the comma is ignored when the list is read.
        team.setIpWhiteList("10.1.1.1, 127.0.0.1");
        newUser("frank", "frankPw1", LocalUserGroups.USER_GROUP, teams.insert(team).getId());
        assertEquals(200, status(HttpMethod.GET, "/certs", login("frank", "frankPw1"), null));
    }

    @Test
    void theAdminRoleCountsInAnyPlace() {
        // ROLE_ADMIN is not the first authority, so the check must look at all of them.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("x", null, "ROLE_USER", "ROLE_ADMIN"));
        try {
            assertTrue(UserUtils.LoggedInUserIsAdmin());
        } finally {
            // The context is held per thread; clearing it keeps this authentication out of later
            // tests.
            SecurityContextHolder.clearContext();
        }
    }

    /** issuer-uri "never" turns OAuth off: the security set-up then has the API's own chain alone. */
    @Test
    void issuerUriNeverLeavesOneFilterChain() {
        // Only SecurityConfig and the web MVC set-up are loaded, not the whole application.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(WebMvcAutoConfiguration.class))
                .withUserConfiguration(SecurityConfig.class)
                .withInitializer(context -> {   // stand-ins for what the chains are handed
                    // Registering singletons before the refresh lets SecurityConfig be wired
                    // without the database or a real token provider.
                    for (Class<?> type : List.of(JwtTokenProvider.class, JwtDecoder.class, MongoUserDetailsService.class, TeamsService.class)) {
                        context.getBeanFactory().registerSingleton(type.getSimpleName(), mock(type));
                    }
                })
                .withPropertyValues("spring.security.oauth2.resourceserver.jwt.issuer-uri=never")
                .run(context -> {
                    assertNull(context.getStartupFailure());
                    // One chain only means the OAuth chain was not built.
                    assertEquals(1, context.getBeansOfType(SecurityFilterChain.class).size());
                });
    }
}
