/*
 * Result of a revoke call: a certificate id, a status string and a request id, with two status
 * constants.
 */
package com.misario.pki.certman.model.certs.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class RevokeCertificateResponseApi {

    /**
     * These constants are public static but not final, so any code can reassign them.
     */
    public static String STATUS_REVOKED = "Revoked";
    public static String STATUS_PENDING_APPROVAL = "Pending Approval";

    private String id;

    private String status;

    private String requestId;

    /**
     * Written by hand instead of by Lombok, so a response built without arguments starts as
     * Revoked; the all-args constructor takes the status from its caller.
     */
    public RevokeCertificateResponseApi () {
        this.status = STATUS_REVOKED;
    }
}
