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

    private int level;

    private String username;

    private Date time;

    public LogEntry(String message, int level) {
        this.message = message;
        this.level = level;
        this.username = UserUtils.GetLoggedInUsername();
        this.time = new Date();
    }
}
