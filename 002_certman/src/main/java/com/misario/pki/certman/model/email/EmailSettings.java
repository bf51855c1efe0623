/*
 * MongoDB document in "emailsettings" holding the settings for sending mail: a subject and body
 * template per event, reminder days before expiry, CC lists, on/off switches, SMTP connection
 * details and resend behaviour for failed emails.
 */
package com.misario.pki.certman.model.email;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The single email settings document: templates, reminder days and the SMTP server. The mail
 * server password is stored encrypted.
 */
@Document(collection = "emailsettings")
@Getter
@Setter
@NoArgsConstructor
public class EmailSettings {
    @Id
    private String id;

    private String certExpiringMessageSubject;
    private String certExpiringEmailBodyTemplate;
    private String certIssuedMessageSubject;
    private String certIssuedEmailBodyTemplate;
    private String newPasswordMessageSubject;
    private String newPasswordEmailBodyTemplate;
    private String certRequestApprovedEmailBodyTemplate;
    private String certRevocationRequestApprovedEmailBodyTemplate;
    private String certRequestRejectedEmailBodyTemplate;

    private int[] expiryReminderDays;
    private String[] certIssuedCcEmailAddresses;
    private String[] certExpiringCcEmailAddresses;

    /**
     * Boxed Booleans, so a document written before a flag existed reads that flag as null rather
     * than false.
     */
    private Boolean sendAsHtml;
    private Boolean sendEmailsOnCertExpiry;
    private Boolean sendEmailsOnCertIssue;

    private String mailServerHost;
    private String mailServerPort;
    private String mailServerProtocol;
    private String mailServerUsername;
    private String mailServerPassword;
    private Boolean mailServerRequiresAuth;
    private Boolean mailServerUseTls;
    private Boolean mailServerDebug;
    private String fromEmailAddress;

    /**
     * Older documents kept the system URL here; EmailService moves it to CertManSettings.
     */
    private String systemUrl;

    private Boolean resendFailedEmails;
    /**
     * A primitive, so it reads as 0 when absent from the document.
     */
    private long timeInMsBetweenResends;
}
