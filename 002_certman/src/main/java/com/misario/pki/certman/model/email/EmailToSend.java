/*
 * MongoDB document in "emailqueue". failedToSend starts false, and timeLastSendTimeMs is a
 * primitive long that reads as 0 when absent from the document.
 */
package com.misario.pki.certman.model.email;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A queued email. Same collection and fields as the ACME service's EmailToSend, whose queued
 * emails this service sends.
 */
@Document(collection = "emailqueue")
@Getter
@Setter
@NoArgsConstructor
public class EmailToSend {
    @Id
    private String id;

    private String to;

    private String subject;

    private String message;

    private Date timeEntered;

    private String logEntry;

    private Boolean failedToSend = false;

    private long timeLastSendTimeMs;
}
