/*
 * Request body for creating a local CA: key store, key algorithm and size or curve, subject,
 * lifetime, root or issuer, AIA, CRL and policy extensions, and CRL timing.
 */
package com.misario.pki.certman.model.ca.local.api;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The request to create a local CA, turned into a LocalCaConfig by its constructor.
 */
@Getter
@Setter
@NoArgsConstructor
public class LocalCaConfigApi {
    private String keyStoreId;
    private String name;
    private String signatureAlgorithm;
    private String hashAlgorithm;
    private String keySize;
    private String curveName;
    private String subjectDn;
    private int lifetimeInDays;
    private boolean rootCa;
    private String issuerId;
    private String[] authInfoAccessOcspUrls;
    private String[] authInfoAccessIssuerUrls;
    private String[] crlDistributionPoints;
    private String[] policies;
    /**
     * Lombok's getter is switched off for this field, so callers read the flag through
     * getGenerateCrl() below rather than isGenerateCrl().
     */
    @Getter(AccessLevel.NONE)
    private boolean generateCrl;
    private int crlLifetimeMinutes;
    private int crlGenerationMinutes;
    private int pathLength;
    private String crlFilename;
    /**
     * Boxed, so an absent value stays null and can be told apart from false.
     */
    private Boolean sequentialSerialNumbers;
    private Boolean online;

    public boolean getGenerateCrl() {
        return generateCrl;
    }
}
