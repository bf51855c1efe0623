/*
 * A MongoDB document in "tasklocks" holding an id, a key and two Instants, with getters and
 * setters generated by Lombok.
 */
package com.misario.pki.certman.model.lock;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tasklocks")
@Getter
@Setter
public class TaskLock {

    @Id
    String id;
    String key;
    Instant lastExecuted;
    Instant doNotExecuteBefore;

}
