/*
 * Static helpers that call a remote certificate-issuing REST API through a blocking WebClient.
 * Login sends credentials and returns the bearer token that GetNewCert and RenewCert then take.
 * Each method posts a JSON body, blocks until the reply is mapped to a response type, and turns a
 * WebClientResponseException into a plain Exception. That exception carries the server's "message"
 * field when the error body has one.
 */
package com.misario.pki.ocspresponder.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.ocspresponder.model.api.CertificateResponse;
import com.misario.pki.ocspresponder.model.api.LoginResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minidev.json.JSONObject;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class ApiService {

    /**
     * Each path is appended directly to the caller's base URL, so a base ending in /api gives
     * /api/login.
     */
    static final String LOGIN_URL = "/login";
    static final String GET_CERT_URL = "/certs/requestp10";
    /**
     * The %s placeholder takes the certificate ID, filled in by String.format in RenewCert.
     */
    static final String RENEW_CERT_URL = "/certs/%s/renew";
    static final String GET_CA_CHAIN = "/admin/ca/chainbyid/";


    /**
     * Sends no Authorization header, because this call is what obtains the token. block() makes
     * the caller wait until the body is mapped to LoginResponse.
     */
    public static LoginResponse Login(String url, WebClient webClient, String username, String password) throws Exception {
        try {
            JSONObject loginReq = new JSONObject();
            loginReq.put("username", username);
            loginReq.put("password", password);

            return webClient.post()
                    .uri(url + LOGIN_URL)
                    .bodyValue(loginReq)
                    .retrieve()
                    .bodyToMono(LoginResponse.class)
                    .block();

        } catch (WebClientResponseException e) {
            // An error reply is read as a JSON map. When it has no "message" key, the text falls
            // back to the exception's own message.
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> map = mapper.readValue(e.getResponseBodyAsString(), Map.class);
            String message = map.get("message");
            throw new Exception("Failed to login to certdog API at " + url + " Error: " + (message == null ? e.getMessage() : message));
        }
    }

    /**
     * Submits a CSR to the given issuer and waits for the mapped reply. The authenticated headers
     * come from GetHeaders.
     */
    public static CertificateResponse GetNewCert(String url, String authToken, WebClient webClient, String issuerId, String csr) throws Exception {

        try {
            JSONObject certRequest = new JSONObject();
            certRequest.put("issuerId", issuerId);
            certRequest.put("csr", csr);

            CertificateResponse resp =  webClient.post()
                    .uri(url + GET_CERT_URL)
                    .headers(GetHeaders(authToken))
                    .bodyValue(certRequest)
                    .retrieve()
                    .bodyToMono(CertificateResponse.class)
                    .block();

            // The case-insensitive match means "pending approval" also counts. This exception is
            // not a WebClientResponseException, so it leaves the method without passing through
            // the catch below.
            if (resp.getStatus().equalsIgnoreCase("Pending Approval")) {
                throw new Exception("Unable to issue certificate as it has been halted by a 'pending approval' workflow. Re-configure the workflow to allow the certificate to be issued from this OCSP service.");
            }

            return resp;

        } catch (WebClientResponseException e) {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> map = mapper.readValue(e.getResponseBodyAsString(), Map.class);
            String message = map.get("message");
            throw new Exception("Failed to obtain new certificate from the certdog API at " + url + " Error: " + (message == null ? e.getMessage() : message));
        }
    }

    public static CertificateResponse RenewCert(String url, String authToken, WebClient webClient, String issuerId, String csr, String certId) throws Exception {
        try {
            // For example, certId "abc" gives url + "/certs/abc/renew".
            String fullUrl = url + String.format(RENEW_CERT_URL, certId);
            JSONObject certRequest = new JSONObject();
            certRequest.put("issuerId", issuerId);
            certRequest.put("csr", csr);

            CertificateResponse resp = webClient.post()
                    .uri(fullUrl)
                    .headers(GetHeaders(authToken))
                    .bodyValue(certRequest)
                    .retrieve()
                    .bodyToMono(CertificateResponse.class)
                    .block();


            if (resp.getStatus().equalsIgnoreCase("Pending Approval")) {
                throw new Exception("Unable to issue certificate as it has been halted by a 'pending approval' workflow. Re-configure the workflow to allow the certificate to be issued from this OCSP service.");
            }

            return resp;

        } catch (WebClientResponseException e) {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> map = mapper.readValue(e.getResponseBodyAsString(), Map.class);
            String message = map.get("message");
            throw new Exception("Failed to renew certificate from the certdog API at " + url + " Error: " + (message == null ? e.getMessage() : message));
        }
    }

    /**
     * Returns a Consumer that headers() applies to the request, so nothing is sent until the
     * request is built. The single Accept list is created once and reused each time the consumer
     * runs.
     */
    private static Consumer<HttpHeaders> GetHeaders(String token) {
        List<MediaType> accept = Collections.singletonList(MediaType.APPLICATION_JSON);
        return h -> {
            h.setContentType(MediaType.APPLICATION_JSON);
            h.setAccept(accept);
            h.set(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        };
    }
}
