/*
 * Request body for importing a certificate. revoked is a boxed Boolean, so null, meaning not
 * given, differs from false; the revocation reason and time go with it.
 */
package com.misario.pki.certman.model.certs.api;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An existing certificate (PEM) to add to the store, optionally with its CSR, owner, team and
 * revocation state.
 */
@Getter
@Setter
@NoArgsConstructor
public class ImportCertificateApi {
    private String certData;
    private String certIssuerId;
    private String csrData;
    private String extraInfo;
    private String msTemplateName;
    private String ownerUserId;
    private String teamId;
    private Boolean revoked;
    private String revocationReason;
    private Date revocationTime;
}
