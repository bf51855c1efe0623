/*
 * Issuer record that ties a local CA configuration to one certificate profile by storing their IDs
 * as plain strings.
 */
package com.misario.pki.certman.model.ca.local;

import com.misario.pki.certman.model.ca.CertAuthority;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An issuer (caType 0) backed by a local CA configuration and one of its certificate profiles.
 */
@Getter
@Setter
@NoArgsConstructor
public class LocalCa extends CertAuthority {
    private String localCaConfigId;
    private String certProfileId;
}
