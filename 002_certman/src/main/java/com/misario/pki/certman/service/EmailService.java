/*
 * Queues and delivers HTML notification emails about issued and expiring certificates, approved or
 * rejected requests, and new accounts, using the settings held as the first document in the email
 * settings repository. Once the application is ready, initialise seeds or back-fills those
 * settings, and loadSettings caches them along with a mail sender built from the configured host
 * and port. Every send method reads that cached state. Each public send method goes through
 * sendEmail, which fills the template tokens, HTML-escapes the values placed in the body and
 * inserts one queue entry per recipient. sendQueuedEmails later reloads the settings and then
 * delivers, retries or drops each queued entry.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.email.EmailSettings;
import com.misario.pki.certman.model.email.EmailToSend;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.repositories.EmailQueueRepository;
import com.misario.pki.certman.repositories.EmailSettingsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.token.CertificateTokenProvider;
import com.misario.pki.certman.utils.token.TokenProvider;
import com.misario.pki.certman.utils.token.TokenUtils;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

@Service
@DependsOn("CmSettings")
public class EmailService
{
    @Autowired private EmailSettingsRepository emailSettingsRepository;
    @Autowired private EmailQueueRepository emailQueueRepository;

    @Autowired private CertificateService certService;
    @Autowired private TeamsService teamsService;
    @Autowired private MongoUserDetailsService userService;

    /**
     * When false, sendQueuedEmails returns at once, so this instance only adds mail to the queue
     * and never delivers it.
     */
    @Value("${email.thisserver.send}")
    private boolean serverSendEmails;

    /**
     * Converted to milliseconds by multiplying by 60 and 1000, so 5 minutes becomes 300000 ms.
     * loadSettings writes this value over the stored resend gap on every load.
     */
    @Value("${email.resenddelay.minutes}")
    private long resendDelayMinutes;

    long reloadTimeInSeconds = 10L;
    /**
     * loadSettings sets this to the epoch second of its last successful read.
     */
    long lastLoadTimeInSeconds = 0L;


    /**
     * Cache read by every send method. It starts as a fresh EmailSettings and is replaced
     * wholesale each time loadSettings finds a stored document.
     */
    EmailSettings currentSettings = new EmailSettings();
    /**
     * Null until loadSettings sees a non-empty host and port. While it is null, sendEmail queues
     * nothing and send throws.
     */
    JavaMailSender mailSender;

    /**
     * Placeholders embedded in the templates. The token providers in this class compare
     * lower-cased keys against the bracketless names, such as certurl, certsubject and
     * emailaddress.
     */
    public static String EMAIL_TAG = "EMAILADDRESS";
    public static String CERT_DATA_TAG = "[CERTDATA]";
    public static String CERT_URL_TAG = "[CERTURL]";
    public static String CERT_RENEW_URL_TAG = "[CERTRENEWURL]";
    public static String SUBJECT_TAG = "[CERTSUBJECT]";
    public static String ISSUER_TAG = "[CERTISSUER]";
    public static String VALIDFROM_TAG = "[VALIDFROM]";
    public static String VALIDTO_TAG = "[VALIDTO]";
    public static String SERIALNUM_TAG = "[SERIALNUM]";
    public static String DAYSTOEXPIRY_TAG = "[DAYSTOEXPIRY]";
    public static String USERNAME_TAG = "[USERNAME]";
    public static String PASSWORD_TAG = "[PASSWORD]";
    public static String SYSTEMURL_TAG = "[SYSTEMURL]";
    public static String REQUESTORREVOKE_TAG = "[REQUESTORREVOKE]";

    /**
     * sendRejectedEmail fills REQUESTORREVOKE with "certificate" or "revocation of", so a
     * revocation reads "Your request for the revocation of CN=x has been rejected".
     */
    public static String certRequestRejectedEmailBodyTemplate = "Your request for the " +
            REQUESTORREVOKE_TAG + " " + SUBJECT_TAG +
            " has been rejected<br><br>" +
            "This is an automated email sent from Certdog";

    /**
     * Default body used when the settings are first created, and to fill a null stored value at
     * startup.
     */
    public static String certRequestApprovedEmailBodyTemplate = "Your request for the certificate " +
            SUBJECT_TAG +
            " has been approved<br><br>" +
            "You can now download the certificate <a href=\"" + CERT_URL_TAG + "\" target=\"_blank\" rel=\"noopener noreferrer\">here</a><br><br>" +
            "This is an automated email sent from Certdog";

    /**
     * Revocation counterpart of the approval template. sendApprovedEmail picks it when certIssued
     * is false.
     */
    public static String certRevocationRequestApprovedEmailBodyTemplate = "Your request to revoke certificate " +
            SUBJECT_TAG +
            " has been approved<br><br>" +
            "You can view the certificate <a href=\"" + CERT_URL_TAG + "\" target=\"_blank\" rel=\"noopener noreferrer\">here</a><br><br>" +
            "This is an automated email sent from Certdog";

    @Autowired private View error;

    /**
     * Runs once after the application is ready. On an empty repository it inserts a complete
     * default document, with issue and expiry mail both off and retries on. Otherwise it fills in
     * only the fields of the first stored document that are null, or zero for the resend gap, and
     * saves only if something changed.
     */
    @EventListener(ApplicationReadyEvent.class)
    private void initialise()
    {
        // Long arithmetic, since resendDelayMinutes is a long. For example, 10 minutes gives
        // 600000 ms.
        long resendDelayMillisecs = resendDelayMinutes * 60 * 1000;

        // Only the first document is ever used, here and in loadSettings and getSettings.
        List<EmailSettings> settings = emailSettingsRepository.findAll();
        if (settings == null || settings.size() == 0)
        {
            EmailSettings initSettings = new EmailSettings();
            initSettings.setCertExpiringMessageSubject("Expiry Notification for " + SUBJECT_TAG);
            initSettings.setCertExpiringEmailBodyTemplate("The following certificate is expiring on <b>" + VALIDTO_TAG + "</b> (in " +
                    DAYSTOEXPIRY_TAG + " days)<br><br>" +
                    "Subject: <b>" + SUBJECT_TAG + "</b><br>" +
                    "Issuer: <b>" + ISSUER_TAG + "</b><br>" +
                    "Valid From: <b>" + VALIDFROM_TAG + "</b><br>" +
                    "Valid To: <b>" + VALIDTO_TAG + "</b><br>" +
                    "Serial Number: <b>" + SERIALNUM_TAG + "</b><br><br>" +
                    "Click <a href=\"" + CERT_RENEW_URL_TAG + "\" target=\"_blank\" rel=\"noopener noreferrer\">here</a> to start the renewal process<br><br>" +
                    "This is an automated email sent from Certdog");
            initSettings.setCertIssuedMessageSubject("Certificate " + SUBJECT_TAG + " Issued OK");
            initSettings.setCertIssuedEmailBodyTemplate("A certificate you requested has been issued<br><br>" +
                    "<u>Details:</u><br><br>" +
                    "Subject: <b>" + SUBJECT_TAG + "</b><br>" +
                    "Issuer: <b>" + ISSUER_TAG + "</b><br>" +
                    "Valid From: <b>" + VALIDFROM_TAG + "</b><br>" +
                    "Valid To: <b>" + VALIDTO_TAG + "</b><br>" +
                    "Serial Number: <b>" + SERIALNUM_TAG + "</b><br><br>" +

                    "Certificate Data:<br><br>" +
                    "<font face=\"Courier New, Courier, monospace\">" + CERT_DATA_TAG + "</font><br>" +

                    "You can also download the certificate <a href=\"" + CERT_URL_TAG + "\" target=\"_blank\" rel=\"noopener noreferrer\">here</a>" +

                    "<br><br>This is an automated email sent from Certdog");

            initSettings.setNewPasswordMessageSubject("Your Certdog Login");
            initSettings.setNewPasswordEmailBodyTemplate("Your Certdog account is ready.<br>" +
                "Please login <a href='" + SYSTEMURL_TAG + "'>here</a> with the following details:<br><br>" +
                "Username: <b>" + USERNAME_TAG +
                "</b><br>Password: <b>" + PASSWORD_TAG +
                "</b><br><br>You will be required to reset this password to one of your choice" +
                "<br><br>This is an automated email sent from Certdog");

            initSettings.setCertRequestApprovedEmailBodyTemplate(certRequestApprovedEmailBodyTemplate);

            initSettings.setCertRevocationRequestApprovedEmailBodyTemplate(certRevocationRequestApprovedEmailBodyTemplate);

            initSettings.setCertRequestRejectedEmailBodyTemplate(certRequestRejectedEmailBodyTemplate);

            // updateSettings later removes duplicates and sorts these values, so {30,5,30,15}
            // would become {5,15,30}.
            initSettings.setExpiryReminderDays(new int[]{30,15,5});
            initSettings.setCertIssuedCcEmailAddresses(new String[0]);
            initSettings.setCertExpiringCcEmailAddresses(new String[0]);
            initSettings.setSendAsHtml(true);

            initSettings.setMailServerRequiresAuth(false);
            initSettings.setMailServerProtocol("smtp");
            initSettings.setMailServerUseTls(false);
            initSettings.setMailServerDebug(false);

            // While these stay false, sendCertIssuedMail and sendCertExpiringMail return false
            // without queueing anything, until they are turned on through updateSettings.
            initSettings.setSendEmailsOnCertExpiry(false);
            initSettings.setSendEmailsOnCertIssue(false);

            initSettings.setResendFailedEmails(true);
            initSettings.setTimeInMsBetweenResends(resendDelayMillisecs);

            emailSettingsRepository.insert(initSettings);
        }
        else // already have some settings, check to see whether any of the default templates are missing
        {
           // The existing document is patched in place, so values an administrator changed are
           // kept.
           EmailSettings currSetts = settings.get(0);
           boolean settingsUpdated = false;

           // A system URL found here is moved into CmSettings and saved there. It is then cleared
           // from this document, so sendEmail and the certurl token read it only from CmSettings.
           if (currSetts.getSystemUrl() != null)
           {
               CmSettings.GetCurrentVersion().setSystemUrl(currSetts.getSystemUrl());
               CmSettings.Save();
               currSetts.setSystemUrl(null); // we don't need to store this anymore
               settingsUpdated = true;
           }

            if (currSetts.getCertRequestApprovedEmailBodyTemplate() == null)
            {
                currSetts.setCertRequestApprovedEmailBodyTemplate(certRequestApprovedEmailBodyTemplate);
                settingsUpdated = true;
            }

            if (currSetts.getCertRequestRejectedEmailBodyTemplate() == null)
            {
                currSetts.setCertRequestRejectedEmailBodyTemplate(certRequestRejectedEmailBodyTemplate);
                settingsUpdated = true;
            }

            if (currSetts.getCertRevocationRequestApprovedEmailBodyTemplate() == null)
            {
                currSetts.setCertRevocationRequestApprovedEmailBodyTemplate(certRevocationRequestApprovedEmailBodyTemplate);
                settingsUpdated = true;
            }

            if (currSetts.getNewPasswordMessageSubject() == null)
            {
                currSetts.setNewPasswordMessageSubject("Your Certdog Login");
                settingsUpdated = true;
            }

            if (currSetts.getNewPasswordEmailBodyTemplate() == null)
            {
                currSetts.setNewPasswordEmailBodyTemplate("Your Certdog account is ready.<br>" +
                        "Please login <a href='" + SYSTEMURL_TAG + "'>here</a> with the following details:<br><br>" +
                        "Username: <b>" + USERNAME_TAG +
                        "</b><br>Password: <b>" + PASSWORD_TAG +
                        "</b><br><br>You will be required to reset this password to one of your choice" +
                        "<br><br>This is an automated email sent from Certdog");
                settingsUpdated = true;
            }

            if (currSetts.getResendFailedEmails() == null)
            {
                currSetts.setResendFailedEmails(true);
                settingsUpdated = true;
            }

            // Zero marks a stored document without a resend gap. loadSettings replaces the cached
            // value from the property on every load in any case.
            if (currSetts.getTimeInMsBetweenResends() == 0)
            {
                currSetts.setTimeInMsBetweenResends(resendDelayMillisecs);
                settingsUpdated = true;
            }

            // A document that needed nothing is not written back.
            if (settingsUpdated)
            {
                emailSettingsRepository.save(currSetts);
            }
        }

        // A failure leaves mailSender null, so sendEmail drops mail until the settings are
        // corrected and reloaded.
        try
        {
            loadSettings();
        }
        catch (Exception e)
        {
            // nothing much we can do
        }
    }

    /**
     * Reads the first stored document into the cache and rebuilds or clears the sender. It runs at
     * startup, after each update and before each queue run, so saved edits take effect without a
     * restart. With no document it throws, and the previous cache and sender stay in place. If the
     * sender cannot be built, the new settings are already cached but mailSender keeps its old
     * value.
     */
    public void loadSettings() throws Exception
    {
        List<EmailSettings> settings = emailSettingsRepository.findAll();
        if (settings != null && settings.size() != 0)
        {
            currentSettings = settings.get(0);
            lastLoadTimeInSeconds = System.currentTimeMillis() / 1000;

            // resend delay from properties takes priority
            currentSettings.setTimeInMsBetweenResends(resendDelayMinutes * 60 * 1000);

            // Host and port must both be non-empty. With host set and port "", the sender becomes
            // null. A port such as "25a" reaches getJavaMailSender, whose parse failure is
            // rethrown.
            if (currentSettings.getMailServerHost() != null && currentSettings.getMailServerHost().length() > 0 &&
                    currentSettings.getMailServerPort() != null && currentSettings.getMailServerPort().length() > 0)
            {
                mailSender = getJavaMailSender();
            }
            else
            {
                mailSender = null;
            }
        }
        else
        {
            throw new Exception("Unable to obtain email settings");
        }
    }

    /**
     * Reads the repository rather than the cache, so it reflects the last save. An empty
     * repository becomes an HTTP 404 for the web layer.
     */
    public EmailSettings getSettings()
    {
        List<EmailSettings> settings = emailSettingsRepository.findAll();
        if (settings != null && settings.size() != 0)
        {
            return settings.get(0);
        }

        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No email settings have been created. This could be a database issue");
    }

    /**
     * Copies the non-null fields of the incoming object over the stored document, so a caller can
     * send only the fields it changes. The stored id and the resend gap are preserved. The merged
     * document is then saved, reloaded into the cache, and every queued email is made due again.
     */
    public EmailSettings updateSettings(EmailSettings updatedSetts)
    {
        EmailSettings currentSettings = getSettings();

        try
        {
            // A non-empty password is encrypted with the master key before the merge, so the
            // merged document holds the encrypted form.
            if (updatedSetts.getMailServerPassword() != null && updatedSetts.getMailServerPassword().length() > 0)
            {
                updatedSetts.setMailServerPassword(encryptPassword(updatedSetts.getMailServerPassword()));
            }
        }
        catch (Exception e)
        {
            // Encryption failure aborts the update before anything is merged or saved.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to encrypt the email server password. " + e.getMessage());
        }

        // Captured before the merge and restored after it, so the save updates the same stored
        // document whatever id the incoming object carries.
        String currentId = currentSettings.getId(); // save this

        // resend delay is set from the properties, keep the current value
        updatedSetts.setTimeInMsBetweenResends(currentSettings.getTimeInMsBetweenResends());

        DataUtils.CopyNonNullProperties(updatedSetts, currentSettings);

        // distinct keeps the first occurrence of each day. The sort then orders them ascending,
        // e.g. {15,30,15,5} becomes {5,15,30}.
        currentSettings.setExpiryReminderDays(Arrays.stream(currentSettings.getExpiryReminderDays()).distinct().toArray());
        Arrays.sort(currentSettings.getExpiryReminderDays());
        currentSettings.setId(currentId);
        // The local variable shadows the cached field, so the settings and sender used by the send
        // methods are reloaded below; a server that does not drain the queue would otherwise reload
        // them only at its next expiry check.
        currentSettings = emailSettingsRepository.save(currentSettings);
        try
        {
            loadSettings();
        }
        catch (Exception e)
        {
            // the settings are saved; a sender that cannot be built has been logged
        }

        // Clearing the failed flags lets the next queue run try every entry with the new server
        // settings, without waiting out the resend gap.
        resetFailedEmails();

        return currentSettings;
    }

    /**
     * Returns the cached array as of the last loadSettings, not a fresh repository read.
     */
    public int[] getExpiryReminderDays() throws Exception
    {
        return currentSettings.getExpiryReminderDays();
    }

    /**
     * Returns without queueing when there is no sender, so mail produced while the settings are
     * incomplete is not kept. The caller's provider is wrapped so systemurl resolves from
     * CmSettings first. The log entry and subject are filled with raw values, while body values
     * are HTML-escaped. Null and empty recipients are skipped, and because recipients is a Set,
     * each address is queued once.
     */
    public <T> void sendEmail(String logEntry, Set<String> recipients, String subject, String body, T resource, TokenProvider<T> tokenProvider) {
        if (mailSender == null) {
            return;
        }
        // The system URL is read on every call, so a change saved to CmSettings applies to the
        // next email.
        tokenProvider = new EmailContextTokenProvider<>(CmSettings.GetCurrentVersion().getSystemUrl(), tokenProvider);


        logEntry = TokenUtils.replaceTokens(tokenProvider, resource, logEntry);
        subject = TokenUtils.replaceTokens(tokenProvider, resource, subject);
        // The lambda below needs an effectively final variable, and tokenProvider was reassigned
        // above.
        final TokenProvider<T> contextProvider = tokenProvider;
        // A subject "CN=A&B" appears as "CN=A&amp;B" in the HTML body, while the subject line
        // keeps "A&B".
        body = TokenUtils.replaceTokens((res, key) -> htmlToken(key, contextProvider.getToken(res, key)), resource, body);

        for (String recipient : recipients) {
            if (recipient != null && recipient.length() > 0) {
                // The recipient provider ignores its resource, hence null. Each recipient's log
                // entry names its own address.
                String specificLogEntry = TokenUtils.replaceTokens(new RecipientTokenProvider<>(recipient), null, logEntry);

                // Nothing is delivered here; sendQueuedEmails sends the entry later.
                addMailToQueue(recipient, subject, body, specificLogEntry);
            }
        }
    }

    /**
     * Values for the certdata key are inserted unescaped. Every other non-null value is
     * HTML-escaped, and null is returned unchanged.
     */
    private static String htmlToken(String key, String value)
    {
        if (value == null || key.equalsIgnoreCase("certdata"))
            return value;
        return HtmlUtils.htmlEscape(value);
    }

    /**
     * Carries the account name and password to the token lambda in sendPasswordEmail.
     */
    private record NewPasswordEmailContext(String username, String password) {}

    /**
     * Uses the stored new-password subject and body. The lambda resolves username and password,
     * and systemurl comes from the wrapping provider in sendEmail.
     */
    public void sendPasswordEmail(String to, String username, String password) {
        sendEmail(
                "Email sent to [emailaddress] with initial password for first logon",
                Set.of(to),
                currentSettings.getNewPasswordMessageSubject(),
                currentSettings.getNewPasswordEmailBodyTemplate(),
                new NewPasswordEmailContext(username, password),
                (context, key) -> switch (key.toLowerCase()) {
                    case "username" -> context.username;
                    case "password" -> context.password;
                    default -> null;
                }
        );
    }

    /**
     * certIssued selects both the template and a fixed subject line; these subjects are not read
     * from the settings. certurl resolves to
     * "<systemUrl>/ui/#/certificates/certificatedetails/<id>".
     */
    public void sendApprovedEmail(String to, CertManCertificate cert, boolean certIssued)
    {
        sendEmail(
                "Email sent to [emailaddress] informing them of the approval of " + (certIssued ? "certificate" : "revocation") + " request for certificate: " + cert.getSubjectDn(),
                Set.of(to),
                certIssued ? "Certificate Request Approved" : "Revocation Request Approved",
                certIssued
                        ? currentSettings.getCertRequestApprovedEmailBodyTemplate()
                        : currentSettings.getCertRevocationRequestApprovedEmailBodyTemplate(),
                cert,
                (certificate, key) -> switch (key.toLowerCase()) {
                    case "certurl" -> String.format("%s/ui/#/certificates/certificatedetails/%s", CmSettings.GetCurrentVersion().getSystemUrl(), certificate.getId());
                    case "certsubject" -> certificate.getSubjectDn();
                    default -> null;
                }
        );
    }

    /**
     * The resource is just the DN string. One template serves both kinds of request, with
     * requestorrevoke supplying the wording.
     */
    public void sendRejectedEmail(String to, String certDn, boolean certIssued)
    {
        sendEmail(
                "Email sent to [emailaddress] informing them of the rejection of " + (certIssued ? "certificate" : "revocation") + " request for certificate: " + certDn,
                Set.of(to),
                certIssued ? "Certificate Request Rejected" : "Revocation Request Rejected",
                currentSettings.getCertRequestRejectedEmailBodyTemplate(),
                certDn,
                (resource, key) -> switch (key.toLowerCase()) {
                    case "requestorrevoke" -> certIssued ? "certificate" : "revocation of";
                    case "certsubject" -> resource;
                    default -> null;
                }
        );
    }

    /**
     * Returns false without queueing when issue mail is off or the certificate's team has opted
     * out. Otherwise it returns true, even if sendEmail dropped the mail for lack of a sender.
     * List.of needs the extra-email and CC arrays to be non-null with no null elements; otherwise
     * it throws a NullPointerException.
     */
    public boolean sendCertIssuedMail(String to, CertManCertificate cert) throws Exception
    {
        if (!currentSettings.getSendEmailsOnCertIssue())
            return false;

        Optional<CertManTeam> team = teamsService.getTeam(cert.getTeamId());
        // The team flag is a nullable Boolean; null, or no team found, means mail is sent.
        if (team.isPresent()
            && team.get().getDontSendEmailsOnIssue() != null
            && team.get().getDontSendEmailsOnIssue())
        {
            KLogger.WriteTextLog("Emails not sent on issue as disabled by team " + team.get().getName(), KLogger.LOG_LEVEL_INFO);
            return false;
        }

        // The requester, the certificate's extra addresses and the configured CC addresses are
        // merged into a HashSet, so an address listed twice receives one email.
        Set<String> recipients = new HashSet<>();
        recipients.add(to);
        recipients.addAll(List.of(cert.getExtraEmails()));
        recipients.addAll(List.of(currentSettings.getCertIssuedCcEmailAddresses()));;

        sendEmail(String.format(
                "Email sent to [emailaddress] for issued certificate with ID: %s, Subject: [[%s], Issuer DN: [[%s] and Serial Number: %s",
                cert.getId(),
                cert.getSubjectDn(),
                cert.getIssuerDn(),
                cert.getSerialNumber()
            ),
            recipients, 
            currentSettings.getCertIssuedMessageSubject(),
            currentSettings.getCertIssuedEmailBodyTemplate(),
            cert,
            new CertificateTokenProvider(currentSettings, certService, userService)
        );

        return true;
    }

    /**
     * days appears only in the log message built here; the body tokens come from
     * CertificateTokenProvider. Returns false and logs a warning when expiry mail is off or the
     * team has opted out. Otherwise it queues for the requester, the extra addresses and the
     * expiry CC list, and returns true.
     */
    public boolean sendCertExpiringMail(String to, int days, CertManCertificate cert) throws Exception
    {
        String logMessage = String.format(
                "Cert: ID: %s, Subject: [[%s], Issuer: [[%s], Serial Num: %s is expiring in %d days",
                cert.getId(),
                cert.getSubjectDn(),
                cert.getIssuerDn(),
                cert.getSerialNumber(),
                days);

        if (!currentSettings.getSendEmailsOnCertExpiry())
        {
            logMessage += ". Email reminders are off! No notification will be sent";
            KLogger.Write(logMessage, KLogger.LOG_LEVEL_WARN);
            return false;
        }

        Optional<CertManTeam> team = teamsService.getTeam(cert.getTeamId());
        if (team.isPresent()
                && team.get().getDontSendReminderEmails() != null
                && team.get().getDontSendReminderEmails())
        {
            logMessage += ". Email reminders are disabled for team " + team.get().getName() + "! No notification will be sent";
            KLogger.Write(logMessage, KLogger.LOG_LEVEL_WARN);
            return false;
        }

        // [emailaddress] is left in so that sendEmail writes each recipient's address into its own
        // log entry.
        logMessage += ". Sending email reminder to [emailaddress]";

        Set<String> recipients = new HashSet<>();
        recipients.add(to);
        recipients.addAll(List.of(cert.getExtraEmails()));
        recipients.addAll(List.of(currentSettings.getCertExpiringCcEmailAddresses()));

        sendEmail(logMessage,
                recipients,
                currentSettings.getCertExpiringMessageSubject(),
                currentSettings.getCertExpiringEmailBodyTemplate(),
                cert,
                new CertificateTokenProvider(currentSettings, certService, userService)
        );
        return true;
    }

    /**
     * A new entry starts as not failed, so canSendEmail treats it as due on the very next queue
     * run.
     */
    private void addMailToQueue(String to, String subject, String message, String logEntry)
    {
        EmailToSend email = new EmailToSend();
        email.setTo(to);
        email.setSubject(subject);
        email.setMessage(message);
        email.setLogEntry(logEntry);
        email.setTimeEntered(new Date());
        email.setFailedToSend(false);

        // queued emails are sent later by sendQueuedEmails
        emailQueueRepository.insert(email);
    }

    /**
     * Always sends the message as HTML, with the sender address taken from the cached settings.
     * Throws when there is no sender, so the queue loop applies its retry handling.
     */
    private void send(String to, String subject, String message) throws Exception
    {
        if (mailSender == null)
            throw new Exception("The sender could not be created from the provided details. Check the email settings are correct");

        MimeMessage mimeMessage = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage,"utf-8");
        helper.setText(message, true);
        helper.setTo(to);
        helper.setSubject(subject);
        helper.setFrom(currentSettings.getFromEmailAddress());

        mailSender.send(mimeMessage);
    }

    /**
     * Saves every queued entry back, whether or not its flag was set.
     */
    private void resetFailedEmails()
    {
        List<EmailToSend> emailsToSend = emailQueueRepository.findAll();

        for(EmailToSend email : emailsToSend)
        {
            if (email.getFailedToSend())
            {
                email.setFailedToSend(false);
            }

            emailQueueRepository.save(email);
        }
    }

    /**
     * Reloads settings first, so edits saved since the last run are used. If the reload fails, it
     * logs the error and leaves the whole queue untouched.
     */
    public void sendQueuedEmails()
    {
        if (!serverSendEmails)
            return;

        try
        {
            loadSettings();
        }
        catch (Exception e)
        {
            KLogger.Write(e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            return;
        }

        // A snapshot of the queue; entries added during this loop wait for the next run.
        List<EmailToSend> emailsToSend = emailQueueRepository.findAll();
        synchronized (emailsToSend)
        {
            for(EmailToSend email : emailsToSend)
            {
                try
                {
                    // Entries whose resend gap has not passed are skipped and stay queued.
                    if (canSendEmail(email))
                    {
                        send(email.getTo(), email.getSubject(), email.getMessage());
                        // Deleted only after send returns, so any failure leaves the entry in the
                        // queue.
                        emailQueueRepository.delete(email);
                        KLogger.Write(email.getLogEntry(), KLogger.LOG_LEVEL_INFO);
                    }
                }
                catch (AddressException addressEx)
                {
                    // A malformed address cannot succeed on retry, so the entry is dropped
                    // whatever the resend setting.
                    emailQueueRepository.delete(email);
                    KLogger.Write("There was an error sending the email to " + email.getTo() +
                            ". Check the user's email address is correct. No attempt will be made to resend this email." +
                            " Details: " + addressEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
                }
                catch (Exception e)
                {
                    // With retries on, the entry is marked and timestamped so canSendEmail waits
                    // out the resend gap; with retries off, it is dropped.
                    if (currentSettings.getResendFailedEmails())
                    {
                        email.setFailedToSend(true);
                        email.setTimeLastSendTimeMs(System.currentTimeMillis());
                        emailQueueRepository.save(email);
                    }
                    else
                    {
                        emailQueueRepository.delete(email);
                    }

                    String errorMessage = "There was an error sending the email to " + email.getTo() + ". ";

                    // MailAuthenticationException and MailSendException both extend MailException,
                    // so those failures get two phrases appended.
                    if (e instanceof MailAuthenticationException)
                    {
                        errorMessage += "An authentication exception occurred. ";
                    }

                    if (e instanceof MailSendException)
                    {
                        errorMessage += "A sending exception occurred. ";
                    }

                    if (e instanceof MailException)
                    {
                        errorMessage += "A exception occurred. ";
                    }

                    errorMessage += e.getMessage();

                    // and get the root cause if there is one
                    Throwable rootCause = ExceptionUtils.getRootCause(e);
                    if (rootCause != null)
                    {
                        errorMessage += ". Caused by: " + rootCause.getMessage();
                    }

                    KLogger.Write(errorMessage, KLogger.LOG_LEVEL_ERROR);
                }
            }
        }
    }

    /**
     * New entries are always due. Failed entries are due only when retries are on and the resend
     * gap has passed since the last attempt. With retries off, a failed entry is never sent.
     */
    private boolean canSendEmail(EmailToSend email)
    {
        if (!email.getFailedToSend())
            return true;

        if (currentSettings.getResendFailedEmails())
        {
            long now = System.currentTimeMillis();
            // With a gap of 600000, a last attempt at 1000000 and now at 1500000, the difference
            // is 500000, so the result is false; at 1600000 it is true.
            return (now - email.getTimeLastSendTimeMs() >= currentSettings.getTimeInMsBetweenResends());
        }
        else
        {
            return false;
        }
    }


    /**
     * Builds a new sender from the cached settings. The username and decrypted password are set
     * only when authentication is required. Any failure, such as Integer.parseInt rejecting "25a",
     * is logged and rethrown as a general Exception.
     */
    private JavaMailSender getJavaMailSender() throws Exception
    {
        try
        {
            JavaMailSenderImpl mailSender = new JavaMailSenderImpl();

            mailSender.setHost(currentSettings.getMailServerHost());
            mailSender.setPort(Integer.parseInt(currentSettings.getMailServerPort()));

            if (currentSettings.getMailServerRequiresAuth())
            {
                mailSender.setUsername(currentSettings.getMailServerUsername());
                // The stored password is encrypted with the master key from CmSettings, and is
                // decrypted only here when the sender is built.
                mailSender.setPassword(decryptPassword(currentSettings.getMailServerPassword()));
            }

            Properties props = mailSender.getJavaMailProperties();
            // These JavaMail properties mirror the settings flags as the strings "true" or
            // "false".
            props.put("mail.transport.protocol", currentSettings.getMailServerProtocol());
            props.put("mail.smtp.auth", currentSettings.getMailServerRequiresAuth() ? "true" : "false");
            props.put("mail.smtp.starttls.enable", currentSettings.getMailServerUseTls() ? "true" : "false");
            props.put("mail.debug", currentSettings.getMailServerDebug() ? "true" : "false");

            return mailSender;
        }
        catch (Exception e)
        {
            KLogger.Write("Unable to create the mail sender component. Check the email settings. No emails will be sent until this is resolved. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new Exception("There was an error with the email server settings. Check these settings and update as required. No emails will be sent until this is resolved. " + e.getMessage());
        }
    }

    /**
     * Reverses encryptPassword using the same master key from CmSettings.
     */
    private static String decryptPassword(String encryptedPassword) throws CertManException
    {
        String clearMasterKey = CmSettings.GetClearEncryptionKey();
        return Crypto.DecryptDataWithAesKey(clearMasterKey, encryptedPassword);
    }

    private String encryptPassword(String password) throws CertManException
    {
        String clearMasterKey = CmSettings.GetClearEncryptionKey();
        return Crypto.EncryptDataWithAesKey(clearMasterKey, password);
    }

    /**
     * Resolves only emailaddress, in any letter case, to the stored recipient; every other key
     * gives null.
     */
    private record RecipientTokenProvider<T>(String recipient) implements TokenProvider<T> {
        @Override
        public String getToken(T resource, String key) {
            if (key.equalsIgnoreCase("emailaddress"))
            {
                return recipient;
            }
            return null;
        }
    }

    /**
     * systemurl, in any letter case, resolves to the URL captured when the wrapper was created.
     * Every other key is delegated to the wrapped provider, so a caller's own systemurl value is
     * never used.
     */
    private record EmailContextTokenProvider<T>(String systemUrl, TokenProvider<T> provider) implements TokenProvider<T>
    {
        @Override
        public String getToken(T resource, String key)
        {
            String token = switch(key.toLowerCase()) {
                case "systemurl" -> systemUrl;
                default -> null;
            };
            return token != null ? token : provider.getToken(resource, key);
        }
    }
}
