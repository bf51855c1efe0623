package com.misario.pki.acme.service.certdogapi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok accessors and the no-arg constructor let this body be serialized.
 */
@Getter
@Setter
@NoArgsConstructor
// A class to hold the data in a request to revoke
// an SSL certificate
public class RevokeCertRequest
{
    private String certId;  // the ID of the certificate to revoke
    private String reason;  // the reason for revoking it
}
