/*
 * Holds one ACME service's settings as a document in the acmeconfig collection, with
 * Lombok-generated accessors and a no-argument constructor for Spring Data mapping.
 */
package com.misario.pki.certman.model.acme;

import java.util.Date;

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

    long lastUpdateEpoch;

    String name;
    String alias;


    /**
     * The flags are Boolean wrappers, so a document missing the field leaves them null rather than
     * false; unboxing them without a null check throws.
     */
    Boolean serviceEnabled;

    String certdogIssuerId;

    String certdogApiUrl;

    Boolean autoGenerateUserAndTeam;
    String certdogUserId;
    String certdogTeamId;

    String certdogAuthTokenEncrypted;
    Date certdogAuthTokenExpiry;

    Boolean renewCertdogAuthTokenNow;

    Boolean allowHttpChallenge;
    Boolean allowDnsChallenge;

    Boolean onlyAllowSpecifiedDomains;
    String[] specifiedDomains;

    String baseUrl;
    String website;
    String termsOfService;
    String[] caaIdentities;

    Boolean logProtected;

    /**
     * Primitive int and long fields cannot be null and read as 0 when the stored document lacks
     * them.
     */
    int orderExpirySeconds;
    int authorizationExpirySeconds;
    int nonceExpirySeconds;

    int numNonceBytes;
    int numChallengeBytes;

    Boolean externalAccountBindingRequired;

    Boolean strictPayload;

    Boolean sendCertExpiryEmailReminders;
    Boolean sendAccountDeactivatedEmails;
}
