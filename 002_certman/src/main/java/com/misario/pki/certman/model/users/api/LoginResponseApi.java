/*
 * Wraps one token string; the all-arguments constructor builds it in one step, setters work too.
 */
package com.misario.pki.certman.model.users.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LoginResponseApi {
    private String token;
}
