/*
 * Issuer settings for an EJBCA instance: web service URL, client and trusted key stores, CA name
 * and profiles. getConfigHash folds all nine settings into one string.
 */
package com.misario.pki.certman.model.ca.ejbca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.pki.certman.model.ca.CertAuthority;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An issuer (caType 3) reached through the EJBCA web service with a client key store.
 */
@Getter
@Setter
@NoArgsConstructor
public class EjbCa extends CertAuthority {
    private String webServiceUrl;
    private String authUsername;
    private String authKeyStoreB64;
    private String authKeyStoreCredentialId;
    private String trustedKeyStoreB64;
    private String trustedKeyStoreCredentialId;
    private String issuingCaName;
    private String endEntityProfile;
    private String certificateProfile;

    /**
     * Key of the cached connection: changes whenever a connection setting changes.
     */
    @JsonIgnore
    public String getConfigHash() {
        // Objects.hash gives a 32-bit int, and Integer.toHexString shows a negative int in two's
        // complement, so -1 becomes "ffffffff"; the key is always 1 to 8 lower-case hex digits and
        // is recomputed on every call.
        return Integer.toHexString(Objects.hash(webServiceUrl, authUsername, authKeyStoreB64, authKeyStoreCredentialId,
                trustedKeyStoreB64, trustedKeyStoreCredentialId, issuingCaName, endEntityProfile, certificateProfile));
    }
}
