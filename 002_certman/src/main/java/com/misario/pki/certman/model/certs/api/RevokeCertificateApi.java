/*
 * Request body for revoking one certificate; fields not used for the chosen way of naming the
 * certificate stay null.
 */
package com.misario.pki.certman.model.certs.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Names the certificate to revoke either by certId or by serialNumber plus its issuer (caId or
 * caName). reason is one of RevocationReasons.
 */
@Getter
@Setter
@NoArgsConstructor
public class RevokeCertificateApi {
    private String certId;
    private String serialNumber;
    private String caId;
    private String caName;
    private String reason;
}
