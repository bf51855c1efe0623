/*
 * Bean for a secret value plus its creation time, last-use time and use count, all nullable.
 */
package com.misario.pki.certman.model.scep.api;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScepSecretApi {
    private String id;
    private Instant createdAt;
    private Instant lastUsedAt;
    private Integer timesUsed;
    private String secret;
}
