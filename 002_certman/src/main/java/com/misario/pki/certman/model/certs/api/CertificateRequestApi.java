/*
 * Carries the fields of a certificate request between layers: the issuer, team and CSR-generator
 * names and ids, the subject DN, an optional CSR, subject alternative names, extra emails and two
 * behaviour flags. Lombok generates the no-arg constructor and the accessors.
 */
package com.misario.pki.certman.model.certs.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;

@Setter
@Getter
@NoArgsConstructor
public class CertificateRequestApi {

    @Id
    private String id;

    private String caName;

    private String issuerName;
    private String issuerId;

    private String dn;

    private String teamName;
    private String teamId;

    private String csr;
    private String[] subjectAltNames;
    private String csrGeneratorName;
    private String csrGeneratorId;
    private String p12Password;
    private String extraInfo;
    private String[] extraEmails;
    private boolean reverseCsrDn;
    private boolean bypassInterruptibleWorkflows;

    /**
     * Written by hand with a get prefix, so the primitive flag is read through getReverseCsrDn
     * instead of an is-prefixed name.
     */
    public boolean getReverseCsrDn() {
        return reverseCsrDn;
    }

}
