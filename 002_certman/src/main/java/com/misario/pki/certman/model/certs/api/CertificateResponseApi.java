/*
 * Response body for issue and renew requests. Which constructor is used decides the form: a
 * certificate with status Issued, or a bare status with requestId.
 */
package com.misario.pki.certman.model.certs.api;

import com.misario.pki.certman.model.certs.CertManCertificate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer to an issue or renew request: the certificate (and the PKCS#12 when the server made the
 * key), or a pending-approval status with the approval request's ID.
 */
@Getter
@Setter
@NoArgsConstructor
public class CertificateResponseApi {

    public static String STATUS_ISSUED = "Issued";
    public static String STATUS_PENDING_APPROVAL = "Pending Approval";

    private String id;

    private String pemCert;

    private String p12Data;

    private String status;

    private String requestId;

    public CertificateResponseApi(CertManCertificate cert) {
        // Delegates with p12Data null, so only the ID and PEM are sent and status becomes Issued.
        this(cert.getId(), cert.getPemCert(), null);
    }

    public CertificateResponseApi(String id, String pemCert, String p12Data) {
        this.id = id;
        this.pemCert = pemCert;
        this.p12Data = p12Data;
        this.status = STATUS_ISSUED;
    }

    public CertificateResponseApi(String status, String requestId) {
        this.status = status;
        // id, pemCert and p12Data stay null, so the client receives only status and requestId.
        this.requestId = requestId;
    }
}
