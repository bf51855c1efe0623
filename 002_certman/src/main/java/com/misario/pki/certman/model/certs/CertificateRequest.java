/*
 * MongoDB document in "certificaterequests" recording one CSR submitted to the issuer caId, when
 * it was submitted, and which user and team own it.
 */
package com.misario.pki.certman.model.certs;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A CSR sent to an issuer, with who asked for it. csrGeneratorId is set when the server made the
 * CSR itself.
 */
@Document(collection = "certificaterequests")
@Getter
@Setter
@NoArgsConstructor
public class CertificateRequest {
    @Id
    private String id;
    private String caId;
    private String csr;
    private Date requestTime;
    private String ownerUserId;
    private String teamId;
    private String csrGeneratorId;

    /**
     * Leaves id null so MongoDB assigns one on first save; csrGeneratorId may be null when the
     * requester supplied the CSR.
     */
    public CertificateRequest(String caId, String csr, Date requestTime, String ownerUserId, String teamId, String csrGeneratorId) {
        this.caId = caId;
        this.csr = csr;
        this.requestTime = requestTime;
        this.ownerUserId = ownerUserId;
        this.teamId = teamId;
        this.csrGeneratorId = csrGeneratorId;
    }
}
