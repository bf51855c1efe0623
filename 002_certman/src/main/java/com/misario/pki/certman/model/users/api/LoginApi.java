/*
 * Holds a username and password pair, read and filled through Lombok accessors.
 */
package com.misario.pki.certman.model.users.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LoginApi {
    private String username;
    private String password;
}
