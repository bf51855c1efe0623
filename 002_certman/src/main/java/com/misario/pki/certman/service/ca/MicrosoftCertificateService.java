package com.misario.pki.certman.service.ca;

import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Issues and revokes through a Microsoft CA. Not yet available: both calls refuse.
 */
@Service
public class MicrosoftCertificateService {

    public String requestCert(MicrosoftCA ca, String csr) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "Issuing from a Microsoft CA is not yet available");
    }

    public void revokeCert(MicrosoftCA ca, String serialNumber, String reason) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "Revoking at a Microsoft CA is not yet available");
    }
}
