/*
 * The two group names, compared without case by CertManUser.isAdmin and by loginOauthUser.
 */
package com.misario.pki.certman.model.users;

/**
 * The groups a user (CertManUser.group) or a team (CertManTeam.internalGroup) can be in. The role
 * granted is "ROLE_" + group, which SecurityConfig checks with hasRole.
 */
public class LocalUserGroups {
    public static final String ADMIN_GROUP = "ADMIN";
    public static final String USER_GROUP = "USER";
}
