/*
 * Maps one log message to a MongoDB document; Lombok supplies the accessors and the no-argument
 * constructor the mapper uses, while the two-argument constructor stamps the current time.
 */
package com.misario.pki.acme.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One entry of the logs collection that the services share.
 */
@Getter
@Setter
@NoArgsConstructor
@Document(collection = DbCollections.LOGS)
public class LogEntry {
    @Id
    private String id;
    private String message;
    private int logLevel;
    private Date date;

    public LogEntry(String message, int logLevel) {
        this.message = message;
        this.logLevel = logLevel;
        this.date = new Date();
    }
}
