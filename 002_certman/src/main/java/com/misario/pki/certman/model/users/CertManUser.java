/*
 * A MongoDB document for one account, local or OAuth, holding its login state and team membership,
 * and able to turn itself into the Spring Security user that login checks.
 */
package com.misario.pki.certman.model.users;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Same collection and fields as the ACME service's CertManUser, which reads these documents.
 * The password is stored BCrypt-hashed.
 */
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

    /**
     * LocalUserGroups.ADMIN_GROUP or USER_GROUP.
     */
    private String group;

    /**
     * A plain boolean, so a stored document without it reads as false and getSpringUser marks the
     * account disabled.
     */
    private boolean enabled;

    /**
     * Ids of CertManTeam documents; starts empty, so a new user belongs to no team.
     */
    private String[] teamsIds = new String[0];

    private int numFailedLoginAttempts;

    private String userMessage;

    private long nextAllowedLogonTime;

    private int accountType;

    private String accountTypeStr;

    private Date lastLoginTime;

    private String lastLoginIpAddress;

    private Boolean mustChangePassword;

    private Boolean canBypassInterruptibleWorkflows;

    @JsonIgnore
    public boolean isAdmin() {
        // Compared without case, so "admin" also counts; a null group gives false.
        return LocalUserGroups.ADMIN_GROUP.equalsIgnoreCase(group);
    }

    /**
     * The Spring Security view of this user, with the single authority "ROLE_" + group.
     */
    @JsonIgnore
    public UserDetails getSpringUser() {
        // A null password becomes the empty string because the builder needs a value; the role
        // uses group exactly as stored, so its case matters here although isAdmin ignores it.
        return User.withUsername(username)
                .password(password == null ? "" : password)
                .disabled(!enabled)
                .authorities("ROLE_" + group)
                .build();
    }
}
