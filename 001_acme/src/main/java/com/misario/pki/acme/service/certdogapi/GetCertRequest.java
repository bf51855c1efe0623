package com.misario.pki.acme.service.certdogapi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok supplies accessors and a no-arg constructor, so this body can be serialized or built
 * field by field.
 */
@Getter
@Setter
@NoArgsConstructor
// A class to hold the request body for issuing
// an SSL certificate
public class GetCertRequest
{
    private String issuerId;    // The certdog CA ID to use
    private String teamId;      // The certdog team ID to use
    private String csr;         // The CSR data (PEM encoded)
    private String extraInfo;   // Additional info to be added against the request in certdog
}
