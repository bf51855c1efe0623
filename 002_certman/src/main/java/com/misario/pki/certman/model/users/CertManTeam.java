/*
 * A MongoDB document for one team; users join it by listing its id, and its fields decide which
 * issuers members may use, their group on OAuth login and email behaviour.
 */
package com.misario.pki.certman.model.users;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Members are the users whose teamsIds hold this team's id. authorisedCas lists the issuer IDs
 * members may use; ipWhiteList (comma list, ranges and * octets, empty = any address) limits where
 * members may call from.
 */
@Document(collection = "teams")
@Getter
@Setter
@NoArgsConstructor
public class CertManTeam {

    @Id
    private String id;

    private String name;

    private String description;

    /**
     * Starts as an empty array, so a new team authorises no issuer until one is added.
     */
    private String[] authorisedCas = new String[0];

    /**
     * LocalUserGroups group given to members that log in through OAuth.
     */
    private String internalGroup;

    private Boolean dontSendEmailsOnIssue;

    private Boolean dontSendReminderEmails;

    private String[] adminUsernames;

    private String[] adGroups;

    /**
     * loginOauthUser adds an OAuth user to this team when any entry equals one of the token's
     * groups.
     */
    private String[] oauthGroups;

    private String ipWhiteList;
}
