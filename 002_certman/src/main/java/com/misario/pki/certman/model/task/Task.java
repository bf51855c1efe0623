/*
 * Holds a scheduled task as a MongoDB document in the tasks collection: whether it is enabled, its
 * first run time and repeat interval in seconds, which stored script it runs and with what
 * arguments, and whether it runs as a user and which API-token user that is. The id is written to
 * JSON but never read from it.
 */
package com.misario.pki.certman.model.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tasks")
@Getter
@Setter
public class Task {
    @Getter
    @Setter
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Id
    private String id;

    @Getter
    @Setter
    private Boolean enabled;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String description;

    @Getter
    @Setter
    private Instant startingAt;

    @Getter
    @Setter
    private Long repeatEverySeconds;

    @Getter
    @Setter
    private String scriptId;

    @Getter
    @Setter
    private String[] scriptArguments;

    @Getter
    @Setter
    private Boolean runWithUser;

    @Getter
    @Setter
    private String apiTokenUserId;

    /**
     * Kept out of JSON in both directions, so a request body cannot set it.
     */
    @JsonIgnore
    @Getter
    @Setter
    private Instant scheduleChangedAt;
}
