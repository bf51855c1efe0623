/*
 * Request body for creating a named API token for a user; validitySeconds is a primitive long, so
 * it reads 0 when not given.
 */
package com.misario.pki.certman.model.users.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class AddApiTokenApi {
    @Getter
    @Setter
    String username;

    @Getter
    @Setter
    String tokenName;

    @Getter
    @Setter
    long validitySeconds;
}
