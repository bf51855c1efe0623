package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.model.AcmeIdentifier;
import com.misario.pki.acme.model.db.AcmeAccount;
import com.misario.pki.acme.model.db.AcmeAuthorization;
import com.misario.pki.acme.model.db.AcmeCertificate;
import com.misario.pki.acme.model.db.AcmeChallenge;
import com.misario.pki.acme.model.db.AcmeOrder;
import com.misario.pki.acme.repositories.AuthorizationsRepository;
import com.misario.pki.acme.repositories.ChallengesRespository;
import com.misario.pki.acme.repositories.OrdersRepository;
import com.misario.pki.acme.utils.AcmeStatus;
import com.misario.pki.acme.utils.AcmeUtils;
import com.misario.pki.acme.utils.Base64Url;
import com.misario.pki.acme.utils.CertUtils;
import com.misario.pki.acme.utils.DateUtils;
import com.misario.pki.acme.utils.JSON;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.jose4j.json.internal.json_simple.JSONArray;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class OrderService {

    @Autowired
    OrdersRepository ordersRepository;

    @Autowired
    AuthorizationsRepository authorizationsRepository;

    @Autowired
    ChallengesRespository challengesRespository;

    @Autowired
    private AcmeConfigService settingsService;

    @Autowired
    CertificateService certificateService;

    @Autowired
    AcmeConfigService settings;

    SecureRandom randomGenerator = new SecureRandom();

    @Autowired
    AcmeUrlService acmeUrlService;

    /**
     * Get AcmeOrder as a JSON string
     * @param order
     * @param includeCertificate
     * @return
     */
    public String getOrderAsJson(String alias, AcmeOrder order, String kid, boolean includeCertificate) {

        // LinkedHashMap keeps the field order in the JSON response.
        LinkedHashMap<String,Object> resp = new LinkedHashMap<>();
        resp.put("status", order.getStatus());
        resp.put("expires", DateUtils.DateToIsoString(order.getExpires()));

        JSONArray identifiers = new JSONArray();
        for(AcmeIdentifier id : order.getIdentifiers()) {
            LinkedHashMap<String,Object> ids = new LinkedHashMap<>();
            ids.put("type", id.getType());
            ids.put("value", id.getValue());
            identifiers.add(ids);
        }
        resp.put("identifiers", identifiers);
        resp.put("authorizations", acmeUrlService.getAuthzUrls(alias, order.getAuthorizationIds()));
        resp.put("finalize", acmeUrlService.getFinaliseUrl(alias, kid, order.getId()));

        // The certificate ID is only read when requested, so it may be unset otherwise.
        if(includeCertificate) {
            resp.put("certificate", acmeUrlService.getCertUrl(alias, order.getCertId()));
        }

        return new JSONObject(resp).toJSONString();
    }


    /**
     * Get a new challenge token
     * @return A new challenge token, based on the configured challenge byte size.
     */
    private String getNewChallengeToken(String alias) {
        // For example, 32 bytes encode to a 43-character token without padding.
        byte[] challengeBytes = new byte[settings.getChallengeBytes(alias)];
        randomGenerator.nextBytes(challengeBytes);
        return Base64Url.encodeToStringNoPadding(challengeBytes);
    }

    /**
     * Create a challenge with the passed parameters
     * @param type Challenge type
     * @param token Randomly generated token
     * @param authorization Based on account JWK
     * @param host Server name
     * @param accountKid Account KID
     * @return The saved challenge
     */
    private AcmeChallenge createChallenge(String alias, String type, String token, String authorization, String host, String accountKid) {
        AcmeChallenge challenge = new AcmeChallenge();
        challenge.setType(type);
        challenge.setAlias(alias);
        challenge.setAccountKid(accountKid);
        challenge.setStatus(AcmeStatus.pending.name());
        challenge.setToken(token);
        challenge.setExpectedAuthorization(authorization);
        challenge.setHost(host);
        // Returning the saved entity makes its generated ID available. createAuthorizations reads
        // that ID.
        return challengesRespository.save(challenge);
    }

    private AcmeChallenge[] createChallenges(String alias, String host, AcmeAccount account) {
        ArrayList<AcmeChallenge> challenges = new ArrayList<>();

        // One token and one expected authorization are shared by every challenge type for this
        // identifier. Each enabled type still gets its own saved record. With no types enabled,
        // the array is empty and the authorization has no challenges.
        String token = getNewChallengeToken(alias);
        String authorization = AcmeUtils.JwkSha256(account.getJwkHashMap());

        if(settingsService.getAllowHttpChallenge(alias)) {
            challenges.add(createChallenge(alias, "http-01", token, authorization, host, account.getKid()));
        }

        if(settingsService.getAllowDnsChallenge(alias)) {
            challenges.add(createChallenge(alias, "dns-01", token, authorization, host, account.getKid()));
        }

        if(settingsService.getAllowTlsAlpnChallenge(alias)) {
            challenges.add(createChallenge(alias, "tls-alpn-01", token, authorization, host, account.getKid()));
        }

        return challenges.toArray(new AcmeChallenge[0]);
    }


    /**
     * Create Authorizations for the passed IDs
     * Auth will be setup with challenges
     * @param ids The IDs to create auths for
     * @return IDs of the saved authorizations, one per identifier
     */
    private String[] createAuthorizations(String alias, AcmeOrder order, ArrayList<AcmeIdentifier> ids, AcmeAccount account) {

        ArrayList<String> authIds = new ArrayList<String>();

        for(AcmeIdentifier id : ids) {

            AcmeAuthorization auth = new AcmeAuthorization();
            auth.setIdentifier(id);
            // The order must already be saved so its ID is set. getNewOrder saves it before
            // calling here.
            auth.setOrderId(order.getId());
            // Authorizations expire together with their order.
            auth.setExpires(order.getExpires());
            auth.setStatus(AcmeStatus.pending.name());

            // Create the challenges and attach to the authorisation
            AcmeChallenge[] challenges = createChallenges(alias, id.getValue(), account);
            // Challenges are saved before the authorization because it stores their IDs. The
            // authorization ID is not known yet, so it is written back afterwards.
            String[] challengeIds = Arrays.stream(challenges).map(c -> c.getId()).toArray(String[]::new  );
            auth.setChallengeIds(challengeIds);

            AcmeAuthorization savedAuth = authorizationsRepository.save(auth);

            // Now go back and update all the challenges with the auth ID
            for(AcmeChallenge challenge : challenges) {
                // Without this second save, challenges keep no link to their authorization.
                challenge.setAuthorizationId(savedAuth.getId());
                challengesRespository.save(challenge);
            }

            authIds.add(savedAuth.getId());

        }

        return authIds.toArray(new String[authIds.size()]);
    }

    public String getOrderIdentifiersAsString(AcmeOrder order) {
        ArrayList<String> ids = new ArrayList<>();
        for (AcmeIdentifier id : order.getIdentifiers()) {
            // For example, two DNS identifiers give "dns:a.example, dns:b.example".
            ids.add(id.getType() + ":" + id.getValue());
        }
        return String.join(", ", ids);
    }

    /**
     * Get all the identifiers from the JSON payload
     * @param payloadData JSON data containing one or more identifiers
     * @return Array of extracted identifiers
     * @throws Exception if the identifiers cannot be read
     */
    private ArrayList<AcmeIdentifier> getIdentifiers(JSON payloadData) throws Exception {
        ArrayList<AcmeIdentifier> acmeIdentifiers = new ArrayList<>();

        // An empty array yields an order with no identifiers and no authorizations.
        JSON.Array identifiers = payloadData.get("identifiers").asArray();
        Iterator<JSON.Value> i = identifiers.iterator();

        while (i.hasNext()) {
            AcmeIdentifier newId = new AcmeIdentifier();

            JSON.Value v = i.next();

            JSON j = v.asObject();
            // Entries without a type or value are still added, with that field left unset.
            if(j.contains("type")) {
                newId.setType(j.get("type").asString());
            }
            if(j.contains("value")) {
                newId.setValue(j.get("value").asString());
            }

            acmeIdentifiers.add(newId);
        }

        return acmeIdentifiers;
    }

    /**
     * Get notBefore or notAfter date from JSON
     * @param payloadData JSON to process
     * @param dateType (notBefore or notAfter
     * @return The date specified by dateType, or null if not present
     * @throws Exception Thrown on error
     */
    private Date getDate(JSON payloadData, String dateType) throws Exception {

        // An absent field returns null, and the order stores it as such. Parse errors propagate to
        // getNewOrder.
        if(payloadData.contains(dateType)) {
            String dateStr = payloadData.get(dateType).asString();
            return DateUtils.IsoStringToDate(dateStr);
        }

        return null;
    }

    /**
     * Create a new Order to issue a TLS certificate for the server specified in the JSON payload data
     * @param payloadData JSON data
     * @param account Account associated with the order
     * @return An acme order object
     * @throws AcmeException if fails to create
     */
    public AcmeOrder getNewOrder(String alias, JSON payloadData, AcmeAccount account) throws AcmeException {
        // Any failure, including date parsing and repository errors, is reported as a 400
        // malformed error with the cause appended. Records saved before the failure are not
        // removed.
        try {

            AcmeOrder order = new AcmeOrder();
            order.setStatus(AcmeStatus.pending.name());
            // For example, a configured 604800 seconds gives an expiry seven days from now.
            order.setExpires(DateUtils.NowPlusSeconds(settings.getOrderExpirySeconds(alias)));
            order.setAccountKid(account.getKid());
            order.setNotBefore(getDate(payloadData, "notBefore"));
            order.setNotAfter(getDate(payloadData, "notAfter"));

            ArrayList<AcmeIdentifier> acmeIdentifiers = getIdentifiers(payloadData);
            AcmeIdentifier[] acmeIdentifiersArr = acmeIdentifiers.toArray(new AcmeIdentifier[acmeIdentifiers.size()]);
            order.setIdentifiers(acmeIdentifiersArr);

            // Save the order (to get the generated order ID)
            AcmeOrder savedOrder = ordersRepository.save(order);

            // Create the authorization(s) and challenges that must be completed for each of the requested identifiers
            String[] authorizationIds = createAuthorizations(alias, savedOrder, acmeIdentifiers, account);
            savedOrder.setAuthorizationIds(authorizationIds);

            // Save the order again, but now with the authorization IDs
            return ordersRepository.save(savedOrder);

        }
        catch(Exception e) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:malformed", "Could not create order. " + e.getMessage());
        }
    }


    /**
     * Gets an order for the passed order id
     * @param orderId orderId to check
     * @param kid AccountKid to check against the order
     * @return AcmeOrder. If no order in records or not associated to the passed account, an error is thrown.
     */
    public AcmeOrder getOrder(String orderId, String kid) throws AcmeException {
        Optional<AcmeOrder> orderOpt = ordersRepository.findById(orderId);

        if(!orderOpt.isPresent()) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:", "Order with ID: " + orderId + " does not exist.");
        }

        // The account match ignores case.
        if(kid.compareToIgnoreCase(orderOpt.get().getAccountKid()) != 0) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:", "Order with ID: " + orderId + " is not associated with account with kid: " + kid);
        }

        return orderOpt.get();
    }

    /**
     * Check to see if any orders have expires and if so, delete them
     */
    public void removeExpiredOrders() {
        Date now = new Date();

        // Each expired order is deleted together with its authorizations and their challenges.
        // Authorizations no longer in the repository are skipped.
        List<AcmeOrder> orders = ordersRepository.findByExpiresBefore(now);

        for(AcmeOrder order : orders) {
            // Remove associated authorizations and challenges
            String[] authIds = order.getAuthorizationIds();
            for(String authId : authIds) {
                Optional<AcmeAuthorization> auth = authorizationsRepository.findById(authId);
                if(auth.isPresent()) {
                    String[] challengeIds = auth.get().getChallengeIds();
                    for(String challengeId : challengeIds) {
                        challengesRespository.deleteById(challengeId);
                    }
                    // The authorization is deleted only after its challenges, whose IDs it holds.
                    authorizationsRepository.delete(auth.get());
                }
            }
            ordersRepository.delete(order);
        }

    }


    /**
     * Process the finalization of an order and attempt to issue the certificate
     * @param orderId ID of order to process
     * @param kid Account kid to check against the order
     * @param payloadData JSON order data that holds the CSR
     * @return The updated order object
     * @throws AcmeException
     */
    public AcmeOrder finalize(String alias, String orderId, String kid, JSON payloadData) throws AcmeException {

        // Ownership is checked before the payload is read, so a foreign order ID fails before any
        // CSR handling.
        AcmeOrder order = getOrder(orderId, kid);

        // A valid or invalid order is done with, and an expired one can no longer be finalized.
        if(order.getStatus().equals(AcmeStatus.valid.name()) || order.getStatus().equals(AcmeStatus.invalid.name()) || order.getExpires().before(new Date())) {
            throw new AcmeException(HttpStatus.FORBIDDEN, "urn:ietf:params:acme:error:orderNotReady", "Could not finalize order " + orderId + " with status " + order.getStatus() + " that expires " + DateUtils.DateToIsoString(order.getExpires()));
        }

        if(!payloadData.contains("csr")) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badCSR", "Could not finalize order " + orderId + "as no CSR data was passed");
        }

        // Get CSR
        String encodedCsr = payloadData.get("csr").asString();

        // The CSR arrives base64url-encoded and is re-encoded as standard Base64. That form is
        // what CertUtils and certificateService are given.
        byte[] decodedBytes;
        try {
            decodedBytes = Base64.getUrlDecoder().decode(encodedCsr);
        } catch (IllegalArgumentException e) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badCSR", "Could not finalize order " + orderId + " as the CSR is not base64url encoded");
        }
        String csr = Base64.getEncoder().encodeToString(decodedBytes);

        // Get the SANs from the CSR
        List<String> dnsNamesFromCsr;
        try {
            dnsNamesFromCsr = CertUtils.GetSansFromCsr(csr);
        } catch (Exception e) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badCSR", "Could not extract the SANs from the provided CSR");
        }

        // A CSR with no DNS names is rejected. Otherwise the loop below would pass trivially and
        // issue a certificate.
        if(dnsNamesFromCsr == null || dnsNamesFromCsr.isEmpty()) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badCSR", "Could not finalize order " + orderId + " as the provided CSR does not contain any DNS names");
        }

        String[] authIds = order.getAuthorizationIds();
        AcmeAuthorization[] auths = new AcmeAuthorization[authIds.length];

        for(int i=0;i<authIds.length;i++) {
            // Missing authorizations become null and are skipped below, so they can never satisfy
            // a name.
            auths[i] = authorizationsRepository.findById(authIds[i]).orElse(null);
        }

        // Every SAN in the CSR must match an order identifier and have a valid authorization.
        // Order identifiers missing from the CSR are not required. The first failing name returns
        // early without issuing.
        for(String dnsName : dnsNamesFromCsr) {

            // Check to be sure the requested name is included
            boolean nameMatches = false;
            for(AcmeIdentifier acmeIdentifier : order.getIdentifiers()) {
                // Matching is an exact, case-sensitive comparison on the value only. The
                // identifier type is ignored.
                if(acmeIdentifier.getValue().equals(dnsName)) {
                    nameMatches = true;
                }
            }

            if(!nameMatches) {
                KLogger.Write("The requested name (" + dnsName + ") from the CSR does not match any of the names requested in order " + orderId, KLogger.LOG_LEVEL_ERROR);
                // A name outside the order makes the order invalid, and it is saved in that state.
                order.setStatus(AcmeStatus.invalid.name());
                return ordersRepository.save(order);
            }


            // Check to be sure that we have an authorisation for this requested name (that is valid)
            boolean authCheckOk = false;
            for(AcmeAuthorization auth : auths) {
                if(auth != null) {
                    if(auth.getIdentifier().getValue().equals(dnsName)) {
                        if(auth.getStatus().equals(AcmeStatus.valid.name())) {
                            authCheckOk = true;
                        }
                    }
                }
            }

            if(!authCheckOk) {
                KLogger.WriteTextLog("The requested name (" + dnsName + ") from the CSR has not been authorised", KLogger.LOG_LEVEL_ERROR);
                // A name in the order but not yet validly authorised leaves the order pending. The
                // client can finish challenges and finalize again.
                order.setStatus(AcmeStatus.pending.name());
                return ordersRepository.save(order);

            }

            KLogger.WriteTextLog("The requested name (" + dnsName + ") from the CSR has been authorised OK", KLogger.LOG_LEVEL_INFO);

        }


        // Reached only when every CSR name passed. If issuance throws, the order is not saved and
        // keeps its previous status.
        AcmeCertificate cert = this.certificateService.getCertificate(alias, csr, kid);

        // Set the certificateId
        order.setCertId(cert.getId());

        // Set the order to now be valid
        order.setStatus(AcmeStatus.valid.name());

        KLogger.WriteTextLog("Order with ID " + order.getId() + " is now valid", KLogger.LOG_LEVEL_INFO);

        // Update the order
        return ordersRepository.save(order);
    }


}
