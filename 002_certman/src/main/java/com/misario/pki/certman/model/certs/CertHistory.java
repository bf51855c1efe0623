/*
 * Entry added to a certificate's history. The two-argument constructor stamps the current time,
 * while the no-argument constructor leaves all three fields null.
 */
package com.misario.pki.certman.model.certs;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One event in a certificate's history (see CertEvents), stamped with the time it was added.
 */
@Getter
@Setter
@NoArgsConstructor
public class CertHistory {
    private String event;
    private String details;
    private Date time;

    public CertHistory(String event, String details) {
        this.event = event;
        this.details = details;
        this.time = new Date();
    }
}
