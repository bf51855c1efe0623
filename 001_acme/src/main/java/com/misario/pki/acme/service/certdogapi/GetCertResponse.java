package com.misario.pki.acme.service.certdogapi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok supplies accessors and a no-arg constructor, so a JSON mapper can fill this object from
 * the certdog response.
 */
@Getter
@Setter
@NoArgsConstructor
// A class to hold the response from the certificate
// request call to certdog
public class GetCertResponse
{
    private String id;          //  the ID of the request in certdog
    private String pemCert;     // the certificate returned from certdog
    private String p12Data;     // sent by certdog too (empty for a CSR request); Jersey's mapper refuses unknown fields
    private String status;      // the status of the request in certdog
    private String requestId;   // the ID of the certdog request, which can then be used to check the request status
}
