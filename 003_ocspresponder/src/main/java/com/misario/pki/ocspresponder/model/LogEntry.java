/*
 * Log row kept in the logs collection: the constructor takes the text and level and stamps the
 * current time, and MongoDB assigns the id on save.
 */
package com.misario.pki.ocspresponder.model;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Entity object for a log entry (KLogger.Write)
 */
@Document(collection = DbCollections.LOGS)
public class LogEntry
{
    @Id
    private String id;
    private String message;
    private int logLevel;
    private Date date;

    public LogEntry(String message, int logLevel)
    {
        this.message = message;
        this.logLevel = logLevel;
        this.date = new Date();
    }
}
