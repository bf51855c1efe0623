/*
 * Carries a SCEP service configuration as a mutable bean with a no-argument constructor and Lombok
 * accessors, so frameworks can build it empty and fill fields one at a time. It holds no logic,
 * and every field is a reference type, so each stays null until set.
 */
package com.misario.pki.certman.model.scep.api;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class ScepConfigApi {
    private String id;

    // Service Settings
    private Boolean serviceEnabled;
    /**
     * Boxed Boolean fields let null mean not supplied, apart from false; Lombok names their
     * getters getX rather than isX, for example getEnforcePostPkiOperation().
     */
    private Boolean enforcePostPkiOperation;
    private Boolean enforceCorrectKeyUsage;
    private Boolean respectKeyUsage;
    private Boolean enforceMatchingCertAndP10;
    private Boolean enforceCorrectContentType;
    private Boolean useGlobalSharedSecret;
    private Boolean useLongLifeSharedSecret;
    private Boolean allowUnauthorisedRequests;
    private Boolean allowAuthViaCerts;
    private Boolean allowIssueWithTrustedCerts;
    private Boolean allowIssueWithPastCerts;

    // System configuration
    private String baseUrl;
    private String certdogApiUrl;
    private String name;
    private String alias;
    private String certIssuerId;
    private String raIssuerId;
    private String raCsrGenId;
    private String teamId;
    private String userId;
    private String tokenId;
    private String workflowId;
    private Integer tokenLifetime;
    private Boolean bypassIssuerCheck;
    private Boolean autoCreateUserDetails;
    private Boolean autoCreateWorkflow;

    // RA information
    private List<String> raChain;
    private String raDn;
    private String raCertId;
    private String raCert;
    private String encryptedRaKey;
    private String signatureAlgorithm;
    private List<String> certIssuerChain;
    private String nextCaCert;

    // General service settings
    private Boolean autoRenew;
    /**
     * Integer fields are not range-checked here; null, zero or negative values pass through
     * unchanged.
     */
    private Integer renewPercentBeforeExpiry;
    private Boolean renewRaNow;
    private Boolean renewTokenNow;
    private String encryptedGlobalSharedSecret;
    private String additionalCertInfo;
    private Integer maxPollCount;
    private Integer minPollInterval;
    private List<String> supportedSigningAlgorithms;
    private List<String> supportedDigestAlgorithms;
    private List<String> supportedEncryptionAlgorithms;
    private String encryptionAlgorithm;
    private String kekEncryptionAlgorithm;
}
