/*
 * Stored certificate record, linked to an order and to an account kid. It keeps the certificate
 * and the issuer certificate as strings, together with the serial number, a hash, the subject and
 * issuer names, and a status.
 */
package com.misario.pki.acme.model.db;

import com.misario.pki.acme.model.DbCollections;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@Document(collection = DbCollections.ACME_CERTIFICATES)
public class AcmeCertificate {
    @Id
    private String id;

    private String certdogId;

    private String orderId;

    private String kid;

    private String certificate;

    private String issuerCertificate;

    private String serialNumber;

    private String certHash;

    private String subjectDn;

    private String issuerDn;

    private String status;
}
