/*
 * Queues outgoing email in the emailqueue collection with recipient, subject, body, entry time and
 * a log entry.
 */
package com.misario.pki.acme.model.db;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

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

    /**
     * failedToSend starts false, and timeLastSendTimeMs stays 0 until set.
     */
    private boolean failedToSend = false;

    private long timeLastSendTimeMs;
}
