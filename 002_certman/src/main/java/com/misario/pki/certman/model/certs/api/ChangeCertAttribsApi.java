/*
 * Request body for an admin edit to a certificate's renewal links and expiry tracking; the fields
 * are boxed so each one can be left null.
 */
package com.misario.pki.certman.model.certs.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Certificate attributes an administrator may set directly; null fields are left unchanged.
 */
@Getter
@Setter
@NoArgsConstructor
public class ChangeCertAttribsApi {
    private Boolean renewed;
    private String renewedByCertId;
    private String renewsCertId;
    private Boolean trackExpiry;
}
