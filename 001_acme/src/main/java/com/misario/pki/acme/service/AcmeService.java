/*
 * Handles signed ACME requests step by step and builds their HTTP responses. Parsing helpers pull
 * the protected header, payload, jwk, kid, nonce and URL out of a SignedJson, and they read the
 * alias, command and resource ids from the servlet path. Check methods then reject requests whose
 * key, signature, URL or nonce do not fit. getAccount returns null for new-acct, and
 * verifySignature treats that null as the cue to verify with the embedded JWK instead of the
 * stored account key, so the account lookup must come before the signature check. Each handler
 * calls the account, order, authorization, challenge or certificate service. It then returns a
 * body with headers built from the per-alias base URL, an alias-relative location and a fresh
 * nonce.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.logs.TransThreadLocal;
import com.misario.pki.acme.logs.TransactionId;
import com.misario.pki.acme.model.SignedJson;
import com.misario.pki.acme.model.db.AcmeAccount;
import com.misario.pki.acme.model.db.AcmeAuthorization;
import com.misario.pki.acme.model.db.AcmeChallenge;
import com.misario.pki.acme.model.db.AcmeOrder;
import com.misario.pki.acme.model.db.CertManUser;
import com.misario.pki.acme.utils.AcmeStatus;
import com.misario.pki.acme.utils.JSON;
import com.misario.pki.acme.utils.JoseUtils;
import com.misario.pki.acme.utils.JsonUtils;

import io.micrometer.common.util.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class AcmeService {

    @Autowired
    NonceService nonceService;

    @Autowired
    DirectoryService directoryService;

    @Autowired
    AccountService accountService;

    @Autowired
    OrderService orderService;

    @Autowired
    AuthorizationsService authorizationsService;

    @Autowired
    ChallengeService challengeService;

    @Autowired
    CertificateService certificateService;

    /**
     * Per-alias settings read on every request: base URL, strict payload checking, external
     * account binding and whether protected headers are logged.
     */
    @Autowired
    AcmeConfigService settings;

    @Autowired
    AcmeUrlService acmeUrlService;

    /**
     * For any command other than new-acct, the account must already exist and be valid. For
     * new-acct it returns null, which verifySignature takes as the signal to verify with the
     * header's own JWK. The command compare ignores case, so NEW-ACCT also returns null.
     */
    public AcmeAccount getAccount(String command, String kid, JSON jwk) throws AcmeException {
        if (command.compareToIgnoreCase("new-acct") != 0) {
            Optional<AcmeAccount> acmeAccount = accountService.findAccount(kid, jwk);

            if (acmeAccount.isEmpty()) {
                throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:accountDoesNotExist", "Account with kid: " + kid + " does not exist");
            }

            KLogger.WriteTextLog("Found account with kid: " + kid, KLogger.LOG_LEVEL_DEBUG);

            // Status is compared against the valid enum name ignoring case. An account in any
            // other status fails here with the same accountDoesNotExist type as a missing one;
            // only the message differs.
            if (!acmeAccount.get().getStatus().equalsIgnoreCase(AcmeStatus.valid.name())) {
                throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:accountDoesNotExist", "Account with kid: " + kid + " has been " + acmeAccount.get().getStatus() + " and can no longer be used");
            }

            return acmeAccount.get();
        }

        return null;
    }

    /**
     * A blank protected header gives an empty JSON instead of a parse error. getNonce and getUrl
     * then fail with their own "not provided" messages.
     */
    public JSON getProtectedData(SignedJson acmeRequest) throws Exception {
        if (StringUtils.isBlank(acmeRequest.getProtectedData())) {
            return JSON.empty();
        }

        return JsonUtils.GetJson(acmeRequest.getProtectedData());
    }

    /**
     * A null or empty payload, as in a POST-as-GET, becomes an empty JSON so handlers can read
     * fields from it without null checks.
     */
    public JSON getPayloadData(SignedJson acmeRequest) throws Exception {
        if ((acmeRequest.getPayloadData() == null) || (acmeRequest.getPayloadData().isEmpty())) {
            return JSON.empty();
        }

        return JsonUtils.GetJson(acmeRequest.getPayloadData());
    }

    /**
     * Returns null, not an empty object, when no jwk is present. checkJwkAndKid and the account
     * lookups test for that null.
     */
    public JSON getJwk(JSON protectedData) throws Exception {
        if (protectedData.contains("jwk")) {
            return protectedData.get("jwk").asObject();
        }

        return null;
    }

    /**
     * The kid header holds the account URL, and only the text after the last slash is kept:
     * …/acct/abc123 gives abc123. A kid with no slash is returned whole, because lastIndexOf gives
     * -1 and substring then starts at 0.
     */
    public String getKid(JSON protectedData) throws Exception {
        if (protectedData.contains("kid")) {
            String kidUrl = protectedData.get("kid").asString();
            return kidUrl.substring(kidUrl.lastIndexOf("/") + 1);
        }

        return null;
    }

    /**
     * Unlike jwk and kid, a missing nonce is an error. It is thrown as a plain Exception that the
     * caller must map to an ACME error.
     */
    public String getNonce(JSON protectedData) throws Exception {
        if (protectedData.contains("nonce")) {
            return protectedData.get("nonce").asString();
        }

        throw new Exception("No nonce was provided");
    }

    /**
     * A missing URL is also thrown as a plain Exception, for the caller to map.
     */
    public String getUrl(JSON protectedData) throws Exception {
        if (protectedData.contains("url")) {
            return protectedData.get("url").asString();
        }

        throw new Exception("No URL was provided");
    }

    /**
     * The command is the segment after the alias, lower-cased, e.g. acct from /myalias/acct/abc.
     */
    public String getCommand(HttpServletRequest request) throws AcmeException {
        return getAddressComponent(request, 1);
    }

    /**
     * If the container gives no header names, this returns early, and then the payload and
     * protected data are not logged either.
     */
    public void logMessage(String alias, String payloadData, String protectedData, String ipAddress, HttpServletRequest request) {
        KLogger.WriteTextLog("--> Received Request (" + request.getServletPath() + ") from " + ipAddress, KLogger.LOG_LEVEL_DEBUG);

        String headers = "";
        Enumeration  names = request.getHeaderNames();
        if (names == null) {
            return;
        }

        // Headers are joined as name:value pairs. A header with several values adds one pair per
        // value, e.g. [Accept:a, Accept:b].
        headers = "[";
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            Enumeration values = request.getHeaders(name);  // support multiple values
            if (values != null) {
                while (values.hasMoreElements()) {
                    String value = (String) values.nextElement();
                    headers = headers + name + ":" + value + ", ";
                }
            }
        }

        // remove final , and space
        if (headers.length() > 1) {
            headers = headers.substring(0,headers.length()-2);
        }
        // With no headers the string is still just "[", so the trim above is skipped and the
        // result is [].
        headers = headers + "]";

        KLogger.WriteTextLog("  Headers: " + headers, KLogger.LOG_LEVEL_DEBUG);

        KLogger.WriteTextLog("  Payload: " + payloadData, KLogger.LOG_LEVEL_DEBUG);

        // Protected data is written only when the alias's settings enable it; the payload is
        // always written.
        if (settings.getLogProtected(alias)) {
            KLogger.WriteTextLog("  Protected: " + protectedData, KLogger.LOG_LEVEL_DEBUG);
        }
    }

    /**
     * Breaks down an address (eg /alias/acct/blah) into name/command fields.
     * Send index = 0 to get name, index=1 to get command.
     * @param request servlet request data
     * @param index 0 for name, 1 for command
     * @return the path component at the given index, lower-cased except for the alias (aliases are stored in mixed case)
     * @throws AcmeException on errors
     */
    public String getAddressComponent(HttpServletRequest request, int index) throws AcmeException {
        // Splitting a path that starts with / gives an empty first token, so the alias is
        // tokens[1] and index n maps to tokens[n + 1]. For /myalias/acct/abc the tokens are "",
        // myalias, acct, abc. Index 0 gives myalias unchanged, index 1 gives acct, and index 2
        // gives abc lower-cased.
        try {
            String path = request.getServletPath();
            String[] tokens = path.split("/");

            if (tokens.length < 1) {
                throw new Exception("Url path was invalid. Path: " + path + " but attempting to access section " + index + "1");
            }

            // Index n needs at least n + 2 tokens. Asking for index 2 on /myalias/acct, which has
            // three tokens, ends up here.
            if (index + 1 >= tokens.length) {
                throw new Exception("Invalid path: " + path);
            }

            return (index == 0) ? tokens[1] : tokens[index + 1].toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:malformed", "Could not parse command. " + e.getMessage());
        }

    }

    public String getAlias(HttpServletRequest request) throws AcmeException {
        return getAddressComponent(request, 0);
    }

    /**
     * The authorization id is the segment after authz-v3 in /alias/authz-v3/id, lower-cased like
     * all non-alias segments.
     */
    public String getAuthorizationId(HttpServletRequest request) throws AcmeException {
        return getAddressComponent(request, 2);
    }

    /**
     * Challenge paths come in two forms. /alias/chall-v3/kid/id splits into five tokens and uses
     * index 3, while /alias/chall-v3/id splits into four and uses index 2. Either way the last
     * segment is returned.
     */
    public String getChallengeId(HttpServletRequest request) throws AcmeException {
        String path = request.getServletPath();
        String[] tokens = path.split("/");

        // if the kid is included in the path before the challenge ID
        if (tokens.length >= 5) {
            return getAddressComponent(request, 3);
        } else {
            return getAddressComponent(request, 2);
        }
    }

    /**
     * The order id is index 3, the segment after the kid in /alias/order/kid/id. finalize reads it
     * the same way.
     */
    public String getOrderId(HttpServletRequest request) throws AcmeException {
        return getAddressComponent(request, 3);
    }

    /**
     * Any failure, from rebuilding the key or from the signature check itself, becomes a 401
     * badPublicKey error, so callers see one error type for both.
     */
    public void verifySignature(SignedJson acmeRequest, AcmeAccount account) throws AcmeException {
        try {
            if (account == null) {
                // new account, using JWK
                JsonUtils.VerifySignature(acmeRequest);
            } else {
                // existing account
                // account can only be null if new-acct is being requested
                LinkedHashMap<String, String> jwkMap = account.getJwkHashMap();
                // The stored JWK map is wrapped as a jose4j JSONObject so JoseUtils can turn it
                // back into the account's public key.
                JSONObject jwk = new JSONObject(jwkMap);
                PublicKey accountKey = JoseUtils.jwkToPublicKey(jwk);

                JsonUtils.VerifySignature(acmeRequest, accountKey);

                KLogger.WriteTextLog("Verified signature for existing account OK", KLogger.LOG_LEVEL_DEBUG);
            }
        } catch (Exception e) {
            throw new AcmeException(HttpStatus.UNAUTHORIZED, "urn:ietf:params:acme:error:badPublicKey", "Failed to verify signature. " + e.getMessage());
        }
    }

    /**
     * A kid that is null or empty counts as absent, so an empty kid together with a jwk passes
     * this check.
     */
    public void checkJwkAndKid(JSON jwk, String kid) throws AcmeException {
        // check both jwk and kid are not provided. Can have none or one but never both.
        // kid will be specified if existing account is going to be accessed.
        // jwk will be specified if new account to be created, or old jwk rolled to a new one
        if ((kid != null) && (!kid.isEmpty()) && (jwk != null))
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:malformed", "Both jwk and kid are specified, but only one of them is allowed");
    }

    /**
     * The check passes if any path segment equals the command, ignoring case. For example, a URL
     * ending /myalias/new-order passes with command new-order. A null path, or a null or empty
     * command, always fails with 401 unauthorized; only a URL that cannot be parsed gives 400
     * malformed.
     */
    public void checkUrl(String url, String command) throws AcmeException {
        // the URL signed in the protected header must address the command being requested
        String path;
        try {
            path = new URI(url).getPath();
        } catch (Exception e) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:malformed", "Invalid URL in protected header: " + url);
        }

        if ((path != null) && (command != null) && (!command.isEmpty())) {
            for (String segment : path.split("/")) {
                if (segment.equalsIgnoreCase(command)) {
                    return;
                }
            }
        }

        throw new AcmeException(HttpStatus.UNAUTHORIZED, "urn:ietf:params:acme:error:unauthorized", "URL in protected header does not match the requested resource");
    }

    /**
     * Whatever NonceService throws for a bad nonce reaches the caller unchanged.
     */
    public void checkNonce(String nonce) throws AcmeException {
        nonceService.checkNonceIsValid(nonce);
    }

    /**
     * Unlike the other handlers, this one catches AcmeException and rethrows it as a Spring
     * ResponseStatusException with the same status and message, so it declares no checked
     * exception.
     */
    public ResponseEntity<?> getCert(String alias, HttpServletRequest request, String kid) {
        KLogger.WriteTextLog("Processing cert request", KLogger.LOG_LEVEL_DEBUG);

        try {
            // The certificate id is the segment after cert in /alias/cert/id.
            String certId = getAddressComponent(request, 2);
            KLogger.WriteTextLog("Found cert with ID " + certId, KLogger.LOG_LEVEL_DEBUG);

            String certs = certificateService.getCertsFromId(certId);

            String nonce = nonceService.getNewNonce(alias);

            // This handler passes an explicit content type so the body goes out as a PEM
            // certificate chain, and it builds its location path inline instead of through
            // AcmeUrlService.
            ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                    .headers(JsonUtils.GetHeaders(
                            settings.getBaseUrl(alias), alias, "/" + alias + "/cert/" + certId, nonce, null,
                            "application/pem-certificate-chain"))
                    .body(certs);

            KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
            return r;

        } catch (AcmeException e) {
            KLogger.WriteTextLog("<-- Returning: <" + e.getStatus() + ", " + e.getMessage() + ">", KLogger.LOG_LEVEL_DEBUG);
            throw new ResponseStatusException(e.getStatus(), e.getMessage());
        }
    }

    public ResponseEntity<?> getChallenge(String alias, HttpServletRequest request, JSON payload, String kid) throws AcmeException {
        KLogger.WriteTextLog("Processing chall-v3 request", KLogger.LOG_LEVEL_DEBUG);

        String challengeId = getChallengeId(request);

        AcmeChallenge chall = challengeService.getChallenge(challengeId);
        KLogger.WriteTextLog("Found challenge with ID: " + chall.getId() + " status " + chall.getStatus(), KLogger.LOG_LEVEL_DEBUG);

        // Only a challenge whose status is exactly pending moves on; the compare is
        // case-sensitive. Any other status is returned as stored.
        if ((chall.getStatus().equals(AcmeStatus.pending.name()))) {
            // A POST to the challenge URL starts processing of a pending challenge.
            // In strict mode, only an empty payload is accepted.

            boolean strict = settings.getStrictPayload(alias);
            String data = payload.toString();
            data = data.replaceAll("\\s+", "");     // remove whitespace so the check is more robust

            // The condition reduces to !strict || data equals {}. In lenient mode any payload
            // starts processing. In strict mode a payload such as {"a":1} leaves the challenge
            // pending, but it is still returned with 200.
            if ((!strict) || ((strict) && (data.equals("{}")))) {

                chall.setStatus(AcmeStatus.processing.name());
                // The saved entity is kept so the JSON below shows the new processing status.
                chall = challengeService.save(chall);
            }
        }

        String challAsJson = challengeService.getChallengeAsJson(alias, chall);

        String nonce = nonceService.getNewNonce(alias);

        // The up link points to the parent authorization as an alias-relative path without a
        // leading slash.
        String upLink = acmeUrlService.getAuthzUplink(alias, chall.getAuthorizationId());

        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getChallengeLocation(alias, kid, chall.getId())
                        , nonce, upLink))
                .body(challAsJson);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> getAuthorizations(String alias, HttpServletRequest request, JSON payload, String kid) throws AcmeException {
        KLogger.WriteTextLog("Processing authz-v3 request", KLogger.LOG_LEVEL_DEBUG);

        String authId = getAuthorizationId(request);
        AcmeAuthorization auth = authorizationsService.getAuthorization(authId);
        KLogger.WriteTextLog("Found authorization with ID " + auth.getId() + " status " + auth.getStatus(), KLogger.LOG_LEVEL_DEBUG);
        // the authorization's order must belong to the requesting account
        orderService.getOrder(auth.getOrderId(), kid);

        // Deactivation happens only after the order lookup above has returned, so an exception
        // from that lookup leaves the authorization unchanged.
        if (requestedDeactivation(payload)) {
            auth = authorizationsService.deactivate(auth);
        }

        String authAsJson = authorizationsService.getAuthorizationAsJson(alias, auth, kid);

        String nonce = nonceService.getNewNonce(alias);

        // auth by order, order by user
        String upLink = acmeUrlService.getOrderAuthzUplink(alias, kid, auth.getOrderId());


        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getAuthzLocation(alias, auth.getId())
                        , nonce, upLink))
                .body(authAsJson );

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> getNewOrder(String alias, JSON payloadData, AcmeAccount account) throws AcmeException {
        KLogger.WriteTextLog("Processing new-order request", KLogger.LOG_LEVEL_DEBUG);

        // All reading of the payload is left to OrderService; an AcmeException from it reaches the
        // caller before any nonce is issued.
        AcmeOrder order  = orderService.getNewOrder(alias, payloadData, account);

        // Written at info level, unlike the debug traces, because it records that an order was
        // created and for which identifiers.
        KLogger.Write("Created order for account " + account.getKid() + " with order ID " + order.getId() + " for identifiers " + orderService.getOrderIdentifiersAsString(order), KLogger.LOG_LEVEL_INFO);

        String jsonOrder = orderService.getOrderAsJson(alias, order, account.getKid(), false);
        String nonce = nonceService.getNewNonce(alias);

        // A new order answers 201 and never includes certificate details. Its location path
        // includes the account's kid.
        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.CREATED)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getOrderLocation(alias, account.getKid(), order.getId())
                        , nonce, null))
                .body(jsonOrder);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> getOrder(String alias, HttpServletRequest request, String kid) throws AcmeException {
        KLogger.WriteTextLog("Processing order request", KLogger.LOG_LEVEL_DEBUG);

        String orderId = getOrderId(request);
        AcmeOrder order = orderService.getOrder(orderId, kid);
        KLogger.WriteTextLog("Found order with ID " + order.getId(), KLogger.LOG_LEVEL_DEBUG);

        boolean includeCertificate = false;

        // Certificate details are added only when the order status is exactly valid. finalize, by
        // contrast, always asks for them.
        if (order.getStatus().equals(AcmeStatus.valid.name())){
            // include the cert if the required status is set
            includeCertificate = true;
        }

        String jsonOrder = orderService.getOrderAsJson(alias, order, kid, includeCertificate);

        String nonce = nonceService.getNewNonce(alias);

        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getOrderLocation(alias, kid, order.getId()),
                                nonce, null))
                .body(jsonOrder);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> getNonce(String alias, HttpServletRequest request) {

        // These unsigned endpoints set a new transaction id on the thread-local before logging,
        // replacing any id left on this thread by earlier work.
        TransThreadLocal.SetTransId(new TransactionId(""));
        KLogger.WriteTextLog("--> Received request (new-nonce) from " + request.getRemoteAddr(), KLogger.LOG_LEVEL_DEBUG);

        String nonce = nonceService.getNewNonce(alias);

        // The new nonce is sent both in the headers and as the body.
        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getNonceLocation(alias),
                                nonce, null))
                .body(nonce);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> getDirectory(String alias, HttpServletRequest request) {

        // Same thread-local reset as for new-nonce, done before the first log line.
        TransThreadLocal.SetTransId(new TransactionId(""));
        KLogger.WriteTextLog("--> Received request (directory) from " + request.getRemoteAddr(), KLogger.LOG_LEVEL_DEBUG);

        String dir = directoryService.getDirectoryInfo(alias);

        String nonce = nonceService.getNewNonce(alias);

        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias),alias,
                        acmeUrlService.getDirectoryLocation(alias),
                        nonce, null))
                .body(dir);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> getNewAccount(String alias, String acmeServiceId, JSON protectedData, JSON payloadData, JSON jwk, String kid, String ipAddress) throws AcmeException {
        KLogger.WriteTextLog("Processing new-acct request", KLogger.LOG_LEVEL_DEBUG);

        // 201 for a newly created account. It is switched to 200 when the kid or key already maps
        // to an account.
        HttpStatus returnStatus = HttpStatus.CREATED;           // for new account
        CertManUser eabUser = null;

        if (accountService.accountExists(kid, jwk)) {
            KLogger.WriteTextLog("Account already exists with " +
                    ((kid != null) ? "KID " + kid : "this account key"), KLogger.LOG_LEVEL_DEBUG);

            returnStatus = HttpStatus.OK;                         // for existing account
        } else {
            // Binding is checked only for an account not yet present and before it is created, so
            // an exception from the check stops creation.
            if (settings.getExternalAccountBindingRequired(alias)) {
                eabUser = accountService.checkExternalAccountBinding(alias, payloadData);
            }

            KLogger.WriteTextLog("Creating new account...", KLogger.LOG_LEVEL_DEBUG);
        }

        // create new account in database, or get existing details
        AcmeAccount account = accountService.createNewOrGetExistingAccount(alias, acmeServiceId, protectedData, payloadData, jwk, kid, ipAddress);

        // eabUser is non-null only when binding is required and the account is new. In that case
        // the contact sent by the client is replaced with the bound user's email, and the account
        // is saved again.
        if (settings.getExternalAccountBindingRequired(alias) && eabUser != null) {
            account.setContact(new String[]{eabUser.getEmail()});
            accountService.saveAccount(account);
        }

        String jsonAccount = accountService.getAccountAsJson(account);

        String nonce = nonceService.getNewNonce(alias);

        ResponseEntity<?> r = ResponseEntity.status(returnStatus)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getAccountLocation(alias, account.getKid()),
                                nonce, null))
                .body(jsonAccount);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    /**
     * Only a status field equal to deactivated, ignoring case, counts. A missing, null or empty
     * status, or any other value, gives false.
     */
    public boolean requestedDeactivation(JSON payload) {
        String status = JsonUtils.getString(payload, "status");
        if (status != null && !status.isEmpty()) {
            return status.equalsIgnoreCase("deactivated");
        }

        return false;
    }

    /**
     * An overload of getAccount for the acct endpoint: it deactivates the account if asked, then
     * returns it as JSON with 200 and its location.
     */
    public ResponseEntity<?> getAccount(String alias, JSON payload, AcmeAccount account) throws AcmeException {
        KLogger.WriteTextLog("Processing acct request", KLogger.LOG_LEVEL_DEBUG);

        if (requestedDeactivation(payload)) {
            account = accountService.deactivateAccount(account);
        }

        String jsonAccount = accountService.getAccountAsJson(account);

        String nonce = nonceService.getNewNonce(alias);

        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getAccountLocation(alias, account.getKid()),
                                nonce, null))
                .body(jsonAccount);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    public ResponseEntity<?> revokeCert(String alias, JSON payload, AcmeAccount account) throws AcmeException {
        KLogger.WriteTextLog("Processing revoke-cert request", KLogger.LOG_LEVEL_DEBUG);

        // An exception from the revocation reaches the caller before a nonce is issued. On success
        // the response is 200 with an empty body.
        certificateService.revokeCert(alias, payload, account);

        String nonce = nonceService.getNewNonce(alias);

        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getRevokeCertLocation(alias, account.getKid()),
                                nonce, null))
                .body("");

        KLogger.WriteTextLog("revoke-cert request completed OK", KLogger.LOG_LEVEL_DEBUG);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

    /**
     * This finalize is the ACME order step. Its parameters differ from Object.finalize, so it is
     * an overload and garbage collection does not call it.
     */
    public ResponseEntity<?> finalize(String alias, HttpServletRequest request, JSON payload, String kid) throws AcmeException {
        KLogger.WriteTextLog("Processing finalize request", KLogger.LOG_LEVEL_DEBUG);

        String orderId = getOrderId(request);
        AcmeOrder order = orderService.finalize(alias, orderId, kid, payload);

        // Certificate details are always requested here, whatever status finalize leaves the order
        // in.
        String jsonOrder = orderService.getOrderAsJson(alias, order, kid, true);
        String nonce = nonceService.getNewNonce(alias);

        ResponseEntity<?> r = ResponseEntity.status(HttpStatus.OK)
                .headers(JsonUtils.GetHeaders(settings.getBaseUrl(alias), alias,
                        acmeUrlService.getOrderLocation(alias, kid, order.getId()),
                        nonce, null))
                .body(jsonOrder);

        KLogger.WriteTextLog("<-- Returning: " + r, KLogger.LOG_LEVEL_DEBUG);
        return r;
    }

}
