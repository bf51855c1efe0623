/*
 * Settles ACME challenges that are waiting in processing state. validateChallenges loads them all
 * and fetches candidate key authorizations, over HTTP for http-01 or from TXT records at the
 * zone's authoritative nameservers for dns-01. It compares each candidate with token "." expected
 * authorization, hashed for dns-01. updateStatuses then writes the result to the challenge, to its
 * authorization and to every order that references that authorization. One run moves each
 * challenge out of processing whether it passed or not.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.logs.TransThreadLocal;
import com.misario.pki.acme.logs.TransactionId;
import com.misario.pki.acme.model.db.AcmeAuthorization;
import com.misario.pki.acme.model.db.AcmeChallenge;
import com.misario.pki.acme.model.db.AcmeOrder;
import com.misario.pki.acme.repositories.AuthorizationsRepository;
import com.misario.pki.acme.repositories.ChallengesRespository;
import com.misario.pki.acme.repositories.OrdersRepository;
import com.misario.pki.acme.utils.AcmeStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

@Service
public class ChallengeValidator
{
    @Autowired
    protected ChallengesRespository challengesRespository;

    @Autowired
    protected AuthorizationsRepository authorizationsRepository;

    @Autowired
    protected OrdersRepository ordersRepository;

    @Autowired
    protected AcmeConfigService settings;

    /**
     * Returns null for tls-alpn-01 and for unknown types, which validateChallenges treats as a
     * failed fetch, so those challenges end invalid. An empty list skips every comparison and
     * likewise ends invalid.
     */
    protected List<String> getAuthorisations(AcmeChallenge challenge) {
        List<String> authorisations = null;
        switch (challenge.getType()) {
            case "http-01" -> authorisations = getAuthFromHttp(challenge);
            case "dns-01" -> authorisations = getAuthFromDns(challenge);
            case "tls-alpn-01" -> {
                //TODO: not implemented
            }
            default -> {
            }
        }
        return authorisations;
    }

    public void validateChallenges() {
        // Sets a transaction id on the thread before anything is logged, since this runs outside
        // any request.
        TransThreadLocal.SetTransId(new TransactionId(""));
        List<AcmeChallenge> processingChallenges = challengesRespository.findAllByStatus(AcmeStatus.processing.name());

        for (AcmeChallenge challenge : processingChallenges) {
            List<String> authorisations = null;
            // Starts at invalid, and only a matching candidate raises it to valid, so every other
            // path stores invalid.
            String newStatus = AcmeStatus.invalid.name();
            if(challenge.getStatus() == AcmeStatus.invalid.name()) continue;

            KLogger.WriteTextLog("Validating challenge with ID " + challenge.getId() + " status: " + challenge.getStatus() + " host: " + challenge.getHost(), KLogger.LOG_LEVEL_DEBUG);

            authorisations = getAuthorisations(challenge);

            if(authorisations != null) {
                for(String authorisation : authorisations) {
                    // Candidates no longer than the alias's minimum are ignored. With a minimum of
                    // 10, a 10-character value is skipped and an 11-character one is compared.
                    if(authorisation == null || authorisation.isEmpty() || authorisation.length() <= settings.getMinAuthSize(challenge.getAlias())) {
                        KLogger.Write("Validation of challenge with ID " + challenge.getId() + " failed as the " + challenge.getType() + " token empty or not available", KLogger.LOG_LEVEL_DEBUG);
                        continue;
                    }
                    String expectedToken = challenge.getToken() + "." + challenge.getExpectedAuthorization();
                    // For dns-01 the TXT value must be the base64url SHA-256 digest of the key
                    // authorization. If hashing fails, expectedToken is null and no candidate can
                    // match.
                    if(challenge.getType().equals("dns-01")) expectedToken = getDnsChallenge(expectedToken);
                    if(authorisation.equals(expectedToken)) {
                        KLogger.WriteTextLog("Validated " + challenge.getType() + " challenge OK for " + challenge.getHost(), KLogger.LOG_LEVEL_INFO);
                        newStatus = AcmeStatus.valid.name();
                        // The first match wins, and the remaining candidates are not examined.
                        break;
                    }
                    KLogger.Write("Validation of challenge with ID " + challenge.getId() + " failed as the " + challenge.getType() + " token was not as expected", KLogger.LOG_LEVEL_DEBUG);
                }
            } else {
                KLogger.Write("Validation of challenge with ID " + challenge.getId() + " failed as no challenge could be obtained via " + challenge.getType(), KLogger.LOG_LEVEL_DEBUG);
            }

            updateStatuses(challenge, newStatus);
        }
    }

    /**
     * Any status other than valid, ignoring case, is stored as "invalid". The challenge is saved
     * first, then its authorization, then the affected orders, so each later step sees the earlier
     * writes.
     */
    protected void updateStatuses(AcmeChallenge challenge, String newStatus) {
        if(newStatus.compareToIgnoreCase(AcmeStatus.valid.name()) != 0) {
            KLogger.WriteTextLog("Failed " + challenge.getType() + " challenge validation for " + challenge.getHost() + ". Challenge did not match expected value", KLogger.LOG_LEVEL_INFO);
            newStatus = AcmeStatus.invalid.name();
        }
        challenge.setStatus(newStatus);
        challengesRespository.save(challenge);

        //also need to update Authorization
        Optional<AcmeAuthorization> auth = authorizationsRepository.findById(challenge.getAuthorizationId());
        // The authorization takes the challenge's result directly, so one failed challenge marks
        // it invalid.
        auth.get().setStatus(newStatus);
        authorizationsRepository.save(auth.get());

        List<AcmeOrder> orders = ordersRepository.findByAuthorizationIds(new String[]{challenge.getAuthorizationId()});
        for(AcmeOrder order : orders) {
            // ready once every authorization of the order is valid; a failed challenge makes the order invalid
            boolean allValid = Arrays.stream(order.getAuthorizationIds()).allMatch(id -> authorizationsRepository.findById(id).filter(a -> AcmeStatus.valid.name().equals(a.getStatus())).isPresent());
            // A valid result on an order whose other authorizations are not yet valid leaves that
            // order's status as it was. For example, with A valid and B pending, B passing makes
            // the order ready, while B failing makes it invalid.
            if(!allValid && newStatus.equals(AcmeStatus.valid.name())) continue;
            order.setStatus(allValid ? AcmeStatus.ready.name() : AcmeStatus.invalid.name());
            ordersRepository.save(order);
        }
    }

    /**
     * Returns null instead of throwing if SHA-256 is unavailable.
     */
    protected String getDnsChallenge(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));

            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            return null;
        }
    }

    private List<String> getAuthoritativeNameservers(String domain) throws Exception {
        Lookup nsLookup = new Lookup(domain, Type.NS);
        Record[] nsRecords = nsLookup.run();

        // a host that is no zone apex has no NS records of its own: its zone's are those of the nearest parent that has some
        for (String zone = domain; (nsRecords == null || nsRecords.length == 0) && zone.indexOf('.') > 0; ) {
            zone = zone.substring(zone.indexOf('.') + 1);
            nsRecords = new Lookup(zone, Type.NS).run();
        }

        if (nsRecords == null || nsRecords.length == 0) {
            throw new RuntimeException("No NS records found for " + domain);
        }

        List<String> servers = new ArrayList<>();
        for (Record r : nsRecords) {
            NSRecord ns = (NSRecord) r;
            servers.add(ns.getTarget().toString());
        }
        return servers;
    }

    /**
     * Queries the given nameserver directly over TCP with caching off, so an answer never comes
     * from an earlier lookup. A TXT record split into several strings is joined into one value
     * with no separator. With no records, the list is empty.
     */
    private List<String> queryTxt(String fqdn, String nameserver) throws Exception {
        SimpleResolver resolver = new SimpleResolver(nameserver);
        resolver.setTCP(true); // Use TCP
        resolver.setIgnoreTruncation(false);
        resolver.setEDNS(0, 0, ExtendedFlags.DO, Collections.emptyList()); // Enable EDNS with the DNSSEC OK flag

        Lookup lookup = new Lookup(fqdn, Type.TXT);
        lookup.setResolver(resolver);
        lookup.setCache(null); // Disable caching

        Record[] records = lookup.run();
        List<String> results = new ArrayList<>();

        if (records != null) {
            for (Record r : records) {
                TXTRecord txt = (TXTRecord) r;
                results.add(String.join("", txt.getStrings()));
            }
        }
        return results;
    }

    private List<String> lookupAcmeTxt(String domain) throws Exception {
        // The trailing dot makes the name absolute, so Lookup does not append search domains to
        // it.
        String fqdn = "_acme-challenge." + domain + ".";
        List<String> nsServers = getAuthoritativeNameservers(domain);
        List<String> allResults = new ArrayList<>();

        // Answers from all nameservers are concatenated, duplicates included. An exception from
        // any one nameserver aborts the whole lookup.
        for (String ns : nsServers) {
            List<String> txts = queryTxt(fqdn, ns);
            allResults.addAll(txts);
        }

        return allResults;
    }

    /**
     * Any DNS failure is logged and returned as null, which ends the challenge as invalid.
     */
    private List<String> getAuthFromDns(AcmeChallenge challenge) {
        try {
            return lookupAcmeTxt(challenge.getHost());
        }catch(Exception e) {
            KLogger.WriteTextLog("Failed " + challenge.getType() + " challenge validation for " + challenge.getHost() + " There was an error attempting to retrieve challenge from DNS TXT record. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
            return null;
        }
    }

    private List<String> getAuthFromHttp(AcmeChallenge challenge)
    {
        // Always plain HTTP to the default port, with the host and token inserted as stored.
        String url = "http://" + challenge.getHost() + "/.well-known/acme-challenge/" + challenge.getToken();
        String inputLine;
        BufferedReader in = null;
        ArrayList<String> challenges = new ArrayList<>();
        try {
            URL challengeUrl = new URI(url).toURL();
            // a host that takes the connection but never answers must not hold this and every later validation run
            URLConnection connection = challengeUrl.openConnection();
            // Connect and read each wait at most 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            inputLine = "";
            while ((inputLine = in.readLine()) != null) {
                // Each body line is a separate candidate. Length is measured before trimming, so
                // surrounding whitespace counts toward the minimum size.
                if(inputLine != null && !inputLine.isEmpty() && inputLine.length() > settings.getMinAuthSize(challenge.getAlias())) {
                    challenges.add(inputLine.trim());
                }
            }
            return challenges;
        } catch(Exception e) {
            KLogger.WriteTextLog("Failed " + challenge.getType() + " challenge validation for " + challenge.getHost() + " There was an error attempting to retrieve challenge from HTTP end point. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
            return null;
        } finally {
            // Errors on close are ignored so they cannot replace the result or the exception
            // already on its way out.
            try {if(in != null) in.close();} catch(Exception e){}
        }
    }
}
