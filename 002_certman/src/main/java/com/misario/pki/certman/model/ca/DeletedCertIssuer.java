package com.misario.pki.certman.model.ca;

/**
 * Base of CertAuthority. It adds no field of its own.
 */
public class DeletedCertIssuer {
}
