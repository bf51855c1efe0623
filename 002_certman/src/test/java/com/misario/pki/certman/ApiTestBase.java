/*
 * Boots the whole application against an in-memory MongoServer and gives the tests small helpers
 * to make users, sign in and call endpoints. The server starts as the class loads, and its port is
 * handed to Spring before the context is built. call sends a request with an optional bearer token
 * and JSON body; status and ok are built on it, and ok fails the test when the status differs.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.service.MongoUserDetailsService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * The whole API (on a random port, called through MockMvc) against an in-process MongoDB stand-in
 * (one per JVM, shared by the test classes).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "cmmasterpassword=TestMasterPassword1")
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    /**
     * The field is static, so the server starts once when the class loads and every test class
     * extending this one reuses it.
     */
    static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    /**
     * The port is read from the bound address rather than fixed.
     */
    static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();

    @DynamicPropertySource
    static void mongoUri(DynamicPropertyRegistry registry) {
        // Registered before the context starts, this points Spring Data at the in-memory server,
        // using the database certdog.
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/certdog");
    }

    @Autowired protected MockMvc mvc;
    @Autowired protected MongoUserDetailsService userService;
    @Autowired protected MongoTemplate mongo;
    protected final ObjectMapper json = new ObjectMapper();

    /** A local user with the given password; group is LocalUserGroups.ADMIN_GROUP or USER_GROUP. */
    protected CertManUser newUser(String username, String password, String group, String... teamIds) {
        CertManUser user = new CertManUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setGroup(group);
        user.setEnabled(true);
        // With no teamIds the user gets an empty array of teams.
        user.setTeamsIds(teamIds);
        return userService.insert(user, false);
    }

    /** Empties the collections a test class filled, as the test classes share the store. */
    protected void removeAll(String... collections) {
        for (String collection : collections) {
            // An empty Query matches every document, so every document in the collection is
            // removed.
            mongo.remove(new Query(), collection);
        }
    }

    protected String login(String username, String password) throws Exception {
        // A login sends no Authorization header; the answer's token field is the session token the
        // tests later send as a bearer token.
        MvcResult result = call(HttpMethod.POST, "/login", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        return json.readTree(result.getResponse().getContentAsString()).get("token").asText();
    }

    /** Any answer is returned; the caller checks the status. */
    protected MvcResult call(HttpMethod method, String path, String token, String body) throws Exception {
        MockHttpServletRequestBuilder req = request(method, path);
        if (token != null) {
            // Requests with a null token go out without Authorization, which is how the tests
            // reach endpoints unauthenticated.
            req.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        return mvc.perform(req).andReturn();
    }

    protected int status(HttpMethod method, String path, String token, String body) throws Exception {
        return call(method, path, token, body).getResponse().getStatus();
    }

    /** Calls and checks the status, then gives the JSON answer. */
    protected JsonNode ok(HttpMethod method, String path, String token, String body, int expectedStatus) throws Exception {
        MvcResult result = call(method, path, token, body);
        String content = result.getResponse().getContentAsString();
        if (result.getResponse().getStatus() != expectedStatus) {
            // The failure message carries the method, path, status, body and any resolved
            // exception's message, which is enough to see why a call was refused.
            throw new AssertionError(method + " " + path + " answered " + result.getResponse().getStatus() + " " + content
                    + (result.getResolvedException() == null ? "" : " " + result.getResolvedException().getMessage()));
        }
        // An empty answer gives null, not an empty node.
        return content.isEmpty() ? null : json.readTree(content);
    }
}
