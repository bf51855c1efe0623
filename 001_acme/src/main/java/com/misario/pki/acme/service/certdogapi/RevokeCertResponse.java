package com.misario.pki.acme.service.certdogapi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
// A class to hold the response from the certificate
// revocation call to certdog
public class RevokeCertResponse
{
    private String id;      // the revocation request ID in certdog
    private String status;  // the status of the request in certdog
    /**
     * This is separate from id and is kept so the request status can be checked later.
     */
    private String requestId; // the ID of the certdog request, which can then be used to check the request status
}
