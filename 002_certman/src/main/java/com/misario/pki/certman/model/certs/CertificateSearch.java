/*
 * Filter object bound from the search request body. Every field is optional, and certsPerPage,
 * being a primitive, is 0 when the client leaves it out.
 */
package com.misario.pki.certman.model.certs;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Search terms for POST /certs/search. Each date range applies only when both of its ends are
 * given; status is "revoked", "active" or "renewed".
 */
@Getter
@Setter
@NoArgsConstructor
public class CertificateSearch {
    private Date validToFrom;
    private Date validToTo;
    private Date validFromFrom;
    private Date validFromTo;
    private String subjectDn;
    private String issuerDn;
    private String ownerUsername;
    private String serialNum;
    private String teamId;
    private String status;
    private String extraInfo;
    private int certsPerPage;
}
