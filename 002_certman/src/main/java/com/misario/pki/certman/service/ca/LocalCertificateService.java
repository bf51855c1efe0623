package com.misario.pki.certman.service.ca;

import com.misario.pki.certman.model.ca.local.LocalCa;

import java.util.Date;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * The local CA engine: issues from a LocalCaConfig, records revocations and builds CRLs. Not yet
 * available: issuing and revoking refuse, and there are no CRLs to build.
 */
@Service
public class LocalCertificateService {

    public String requestCert(LocalCa ca, String csr, boolean reverseCsrDn) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "Issuing from a local CA is not yet available");
    }

    public void revokeCert(String localCaConfigId, String serialNumber, String reason, String revokedByUserId, String certId) {
        revokeCert(localCaConfigId, serialNumber, reason, revokedByUserId, new Date(), certId);
    }

    public void revokeCert(String localCaConfigId, String serialNumber, String reason, String revokedByUserId, Date revocationTime, String certId) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "Revoking at a local CA is not yet available");
    }

    public void generateCrls(boolean force) {
    }
}
