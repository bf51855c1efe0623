/*
 * Records one certificate revoked under a local CA configuration in the revoked certs collection.
 * It stores the serial, a numeric and a text reason, the revocation time, the revoking user and
 * the certificate id, all through plain getters and setters with no checks.
 */
package com.misario.pki.ocspresponder.model;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Entity object for a revoked cert
 */

@Document(collection = DbCollections.LOCAL_CA_REVOKED_CERTS)
public class RevokedCert
{
    @Id
    private String id;
    private String localCaConfigId;
    /**
     * The serial is kept as a String here, unlike the BigInteger in IssuedSerialNumbers. Matching
     * the two needs a conversion in an agreed text format, such as a fixed radix.
     */
    private String serialNumber;
    /**
     * The reason is stored twice, as text and as a number. Nothing here keeps the two consistent.
     */
    private String reasonString;
    private int reason;
    /**
     * Date is mutable, and the getter and setter share the same instance. Changing a returned Date
     * changes this record.
     */
    private Date dateRevoked;
    private String revokedByUserId;
    private String certId;


    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getLocalCaConfigId() {
        return localCaConfigId;
    }
    public void setLocalCaConfigId(String localCaConfigId) {
        this.localCaConfigId = localCaConfigId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getReasonString() {
        return reasonString;
    }
    public void setReasonString(String reasonString) {
        this.reasonString = reasonString;
    }

    public int getReason() {
        return reason;
    }
    public void setReason(int reason) {
        this.reason = reason;
    }

    public Date getDateRevoked() {
        return dateRevoked;
    }
    public void setDateRevoked(Date dateRevoked) {
        this.dateRevoked = dateRevoked;
    }

    public String getRevokedByUserId() {
        return revokedByUserId;
    }
    public void setRevokedByUserId(String revokedByUserId) {
        this.revokedByUserId = revokedByUserId;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }
}
