/*
 * MongoDB document in "logs". The two-argument constructor fills in username and date itself, so
 * every entry made through it carries the current user and time.
 */
package com.misario.pki.certman.model.logs;

import com.misario.pki.certman.utils.UserUtils;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One application log line as kept in the database, with the user that was logged in when it was
 * written ("system" for timers and start-up).
 */
@Document(collection = "logs")
@Getter
@Setter
@NoArgsConstructor
public class LogEntry {

    @Id
    private String id;

    private String message;

    private int logLevel;

    private String username;

    private Date date;

    public LogEntry(String message, int logLevel) {
        this.message = message;
        this.logLevel = logLevel;
        // Read at construction, so the name is that of the user logged in when the entry is built,
        // not when it is saved.
        this.username = UserUtils.GetLoggedInUsername();
        this.date = new Date();
    }
}
