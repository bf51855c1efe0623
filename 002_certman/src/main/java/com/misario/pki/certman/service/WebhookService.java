/*
 * Renders one payload and POSTs it as JSON to each webhook URL in a list. Tokens are replaced from
 * the resource first. The payload can then be turned into a quoted JSON string and placed into a
 * template at the "[PAYLOAD]" marker. A failure on one URL is logged, and the remaining URLs are
 * still tried.
 */
package com.misario.pki.certman.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.token.TokenProvider;
import com.misario.pki.certman.utils.token.TokenUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
public class WebhookService {
    /**
     * One client and one mapper per service instance, reused for every webhook.
     */
    private final RestClient client = RestClient.create();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public <T> void sendWebhook(String[] webhooks, Map<String, String> headers, String payload, boolean isPayloadString, String template, T resource, TokenProvider<T> tokenProvider) {
        payload = TokenUtils.replaceTokens(tokenProvider, resource, payload);
        if(isPayloadString) {
            try {
                // Turns the text into a JSON string literal, e.g. a"b becomes "a\"b", so a
                // template can embed it as a JSON value.
                payload = objectMapper.writeValueAsString(payload);
            } catch (JsonProcessingException ignored) {
                //Should never be able to occur since the payload is just a string
            }
        }
        if(!DataUtils.StrIsEmpty(template)) {
            // Every marker is replaced. Example: template {"text":[PAYLOAD]} with payload "hi"
            // gives {"text":"hi"}.
            payload = template.replace("[PAYLOAD]", payload);
        }

        // The lambda below needs an effectively final variable.
        final var preparedPayload = payload;
        Arrays.stream(webhooks)
                        .forEach((it) -> {
                            // Each entry is URL-decoded first, so percent escapes become
                            // characters and '+' becomes a space.
                            var decoded = URLDecoder.decode(it, StandardCharsets.UTF_8);
                            sendRawWebhook(decoded, headers, preparedPayload);
                        });
    }

    private <T> void sendRawWebhook(String webhook, Map<String, String> headers, T payload) {
        try {
            // Each header is set by name, replacing any earlier value. With retrieve(), RestClient
            // throws on a 4xx or 5xx status by default, so such responses go to the catch.
            var response = client
                    .post()
                    .uri(webhook)
                    .headers(httpHeaders -> headers.forEach(httpHeaders::set))
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(payload)
                    .retrieve()
                    .toBodilessEntity();

            KLogger.Write(String.format("Triggered Webhook at %s with status code %d", webhook, response.getStatusCode().value()), KLogger.LOG_LEVEL_INFO);
            // The full payload is written only to the debug text log.
            KLogger.WriteTextLog(String.format("Triggered Webhook at %s with status code %d and payload %s", webhook, response.getStatusCode().value(), payload), KLogger.LOG_LEVEL_DEBUG);
        } catch (Exception e) {
            KLogger.Write(String.format("Failed to trigger Webhook at %s: %s", webhook, e.getMessage()), KLogger.LOG_LEVEL_WARN);
        }
    }
}
