/*
 * Maps user accounts to the users collection, holding credentials, team ids, login-failure
 * counters and last-login details.
 */
package com.misario.pki.acme.model.db;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "users")
@Getter
@Setter
@NoArgsConstructor
public class CertManUser {

    @Id
    private String id;

    private String email;

    private String username;

    private String password;

    private String group;

    private Boolean enabled;

    private String[] teamsIds;

    /**
     * Being primitives, the failure counter and nextAllowedLogonTime read as 0 when unset.
     */
    private int numFailedLoginAttempts;

    private String userMessage;

    private long nextAllowedLogonTime;

    /**
     * The account type is stored both as an int and as accountTypeStr, and nothing here keeps them
     * matching.
     */
    private int accountType;

    private String accountTypeStr;

    private Date lastLoginTime;

    private String lastLoginIpAddress;

    private Boolean mustChangePassword;
}
