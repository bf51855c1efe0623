package com.misario.pki.certman.model.ca.microsoftca;

import com.misario.pki.certman.model.ca.CertAuthority;

/**
 * An issuer (caType 1) that is a Microsoft CA.
 */
public class MicrosoftCA extends CertAuthority {
}
