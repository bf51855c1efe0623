/*
 * Persists one SCEP service configuration as a MongoDB document in the scepconfigs collection,
 * mapped by Spring Data with the id field as the document key. Lombok supplies accessors and a
 * no-argument constructor, so the mapper can create an empty instance and then set fields. Name
 * and alias each declare a unique index, so two configurations sharing either value conflict at
 * that index.
 */
package com.misario.pki.certman.model.scep;

import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "scepconfigs")
@Getter
@Setter
@NoArgsConstructor
public class ScepConfig {
    @Id
    private String id;
    private Instant updatedAt;

    // config toggles
    private boolean serviceEnabled;
    private boolean enforcePostPkiOperation;
    private boolean enforceCorrectKeyUsage;
    private boolean respectKeyUsage;
    private boolean enforceMatchingCertAndP10;
    private boolean enforceCorrectContentType;
    private boolean useGlobalSharedSecret;
    private boolean useLongLifeSharedSecret;
    private boolean allowUnauthorisedRequests;
    private boolean allowAuthViaCerts;
    private boolean allowIssueWithTrustedCerts;
    private boolean allowIssueWithPastCerts;
    private String baseUrl;

    private String certdogApiUrl;
    private String encryptedCertdogAuthToken;

    // certdog env details
    @Indexed(unique = true)
    private String name;
    @Indexed(unique = true)
    private String alias;
    private String certIssuerId;
    private String raIssuerId;
    private String raCsrGenId;

    private String teamId;
    private String userId;
    private String tokenId;
    private String workflowId;
    /**
     * Primitive, so a stored document without this field maps to 0 rather than null.
     */
    private int tokenLifetime;
    private boolean bypassIssuerCheck;

    // scep ra details
    private List<String> raChain;
    private String raDn;
    private String raCertId;
    private String raCert;
    private String encryptedRaKey;
    private String signatureAlgorithm;

    // scep cert issuer chain
    private List<String> certIssuerChain;

    // renewals
    private String nextCaCert;
    private boolean autoRenew;
    /**
     * Primitive int like tokenLifetime, so it also reads as 0 when unset.
     */
    private int renewPercentBeforeExpiry;

    private String encryptedGlobalSharedSecret;

    // additional cert info
    private String additionalCertInfo;

    // custom response settings
    private Integer maxPollCount;
    /**
     * Boxed like maxPollCount, so either value can be null, which keeps a missing setting distinct
     * from zero.
     */
    private Integer minPollInterval;

    // supported algos
    private List<String> supportedSigningAlgorithms;
    private List<String> supportedDigestAlgorithms;
    private List<String> supportedEncryptionAlgorithms;
    private String encryptionAlgorithm;
    private String kekEncryptionAlgorithm;
}
