/*
 * Holds OCSP responder settings as a plain mutable bean. Lombok generates a getter and setter for
 * every field and a no-argument constructor, so the object can be built empty and filled one
 * property at a time.
 */
package com.misario.pki.certman.model.ocsp.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OcspConfigApi {
    String id;
    String name;
    String signingCertDn;
    /**
     * Boxed, so it can be null when unset. Lombok names its getter getEnabled, whereas the
     * primitive boolean fields get is-prefixed getters such as isRespectNonce.
     */
    Boolean enabled;
    private String[] hostnames;
    private String certdogUrl;
    private String certdogUsername;
    private String certdogPassword;
    private String issuerId;
    boolean requestsMustBeSigned;
    boolean respectNonce;
    private boolean cacheResponses;
    private boolean cacheResponsesUntilExpired;
    private int cacheResponsesForMinutes;
    private String keyStoreId;
    private String localCaId;
    private String caCertificatePem;
    private String signatureAlgorithm;
    private String keySize;
    private String curveName;
    private String hashAlgorithm;
    private boolean autoRenewSigningCert;
    private int signingCertRenewPercentBeforeExpiry;
    private int statusSourceLocation;
    private String crlFilename;
    private String crlLdapUrl;
    private String crlHttpUrl;
    private int statusSourceRefreshSecs;
    private int nextUpdatePeriodSeconds;
    private long timeSkewSeconds;
    private boolean recordStatistics;
    private String signingCertificateId;
    private boolean renewSigningCertificate;
    private boolean bypassIssuerCheck;
    private String caName;
    private String returnForNotIssued;
}
