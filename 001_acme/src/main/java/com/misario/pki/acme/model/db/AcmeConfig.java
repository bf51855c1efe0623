/*
 * Holds one ACME service's settings as a MongoDB document in the acmeconfig collection. Lombok
 * generates the getters, setters and empty constructor that Spring Data uses to read and write it.
 */
package com.misario.pki.acme.model.db;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "acmeconfig")
@Getter
@Setter
@NoArgsConstructor
public class AcmeConfig {
    @Id
    private String id;

    /**
     * Primitive fields such as this long and the int settings below read as 0 when a stored
     * document lacks them.
     */
    long lastUpdateEpoch;
    String name;
    String alias;

    /**
     * The Boolean flags are wrapper types, so each can be null when unset, and unboxing a null one
     * throws.
     */
    Boolean serviceEnabled;

    // Certdog
    String certdogIssuerId;
    String certdogApiUrl;
    Boolean autoGenerateUserAndTeam;
    String certdogUserId;
    String certdogTeamId;
    String certdogAuthTokenEncrypted;
    String certdogAuthToken;

    // General
    Boolean allowHttpChallenge;
    Boolean allowDnsChallenge;
    Boolean onlyAllowSpecifiedDomains;
    String[] specifiedDomains;


    // Directory
    String baseUrl;
    String website;
    String termsOfService;

    String[] caaIdentities;
    Boolean logProtected;

    // Config
    int orderExpirySeconds;
    int authorizationExpirySeconds;
    int nonceExpirySeconds;
    int numNonceBytes;
    int numChallengeBytes;
    Boolean externalAccountBindingRequired;

    // Misc
    Boolean strictPayload;
    Boolean sendCertExpiryEmailReminders;
    Boolean sendAccountDeactivatedEmails;
}
