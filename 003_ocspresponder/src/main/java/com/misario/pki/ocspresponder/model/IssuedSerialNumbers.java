/*
 * Links a serial number to a local CA configuration id. Each object stores one serial as one
 * document in the issued serial numbers collection. Access is through plain getters and setters.
 */
package com.misario.pki.ocspresponder.model;

import java.math.BigInteger;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Entity object for issued serial numbers
 */

@Document(collection = DbCollections.ISSUED_SERIAL_NUMS)
public class IssuedSerialNumbers {
    @Id
    private String id;
    private String localCaConfigId;
    /**
     * This is a BigInteger because certificate serial numbers can go past the range of long.
     * Compare values with equals, not ==.
     */
    private BigInteger serialNumber;

    // getters

    public String getId() {
        return id;
    }

    public String getLocalCaConfigId() {
        return localCaConfigId;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    // setters

    public void setId(final String id) {
        this.id = id;
    }

    public void setLocalCaConfigId(final String localCaConfigId) {
        this.localCaConfigId = localCaConfigId;
    }

    public void setSerialNumber(final BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }
}
