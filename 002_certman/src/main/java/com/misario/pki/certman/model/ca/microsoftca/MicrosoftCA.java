/*
 * Issuer record for a Microsoft CA. Its caConfig and msTemplateName have the same names and
 * meaning as the fields of CertificateRequestMsg that the agent reads.
 */
package com.misario.pki.certman.model.ca.microsoftca;

import com.misario.pki.certman.model.ca.CertAuthority;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An issuer (caType 1) that is a Microsoft CA, reached through the CA agent beside it. caConfig is the
 * CA's config string (host\CA name); msTemplateName the certificate template requests are made with.
 */
@Getter
@Setter
@NoArgsConstructor
public class MicrosoftCA extends CertAuthority {
    private String caConfig;
    private String msTemplateName;
}
