/*
 * A MongoDB document in the "ocspconfigs" collection holding one OCSP responder's settings:
 * identity and hostnames, signing and CA certificates, signing-key generation and renewal choices,
 * status-source and caching options, and provenance ids. Lombok generates getters, setters and a
 * no-argument constructor, and no field is checked here.
 */
package com.misario.pki.certman.model.ocsp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ocspconfigs")
@Getter
@Setter
@NoArgsConstructor
public class OcspConfig {

    @Id
    private String id;

    /**
     * A Boolean wrapper, so it can be null. The primitive boolean flags below cannot be null and
     * read false when unset.
     */
    private Boolean enabled;

    String name;
    String signingCertDn;
    private String[] hostnames;
    /**
     * A primitive long, so it reads 0 when never set.
     */
    private long lastUpdateEpoch;

    private String certdogUrl;
    private String certdogUsername;
    private String certdogEncryptedPassword;
    private String issuerId;
    boolean requestsMustBeSigned;
    boolean respectNonce;

    private String signingCertificatePem;
    private String signingCertificateId;
    private String caCertificatePem;
    private String ezSignPrivateKeyData;
    private String keyStoreId;

    //signing cert gen
    private String signatureAlgorithm;
    private String keySize;
    private String curveName;
    private String hashAlgorithm;
    private String localCaId;

    //signing cert auto regen
    private boolean autoRenewSigningCert;
    /**
     * An int with no range check here, and 0 when unset.
     */
    private int signingCertRenewPercentBeforeExpiry;

    private int statusSourceLocation;
    private String crlFilename;
    private String crlLdapUrl;
    private String crlHttpUrl;
    private int statusSourceRefreshSecs;
    private int nextUpdatePeriodSeconds;
    private long timeSkewSeconds;
    private boolean cacheResponses;
    private boolean cacheResponsesUntilExpired;
    private int cacheResponsesForMinutes;
    private boolean recordStatistics;

    //provenance
    private String createdUserId;

    private String createdTeamId;

    private String createdIssuerId;
    private String createdProfileId;
    private boolean renewSigningCertificate;
    private boolean bypassIssuerCheck;
    private String caName;
    private String returnForNotIssued;

}
