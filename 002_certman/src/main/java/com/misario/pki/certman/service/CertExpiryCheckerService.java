/*
 * Sends expiry reminder emails for certificates. It loads the mail settings and gets the reminder
 * periods, in days, from the email service. For each period it asks the repository for
 * certificates whose expiry falls in a one-day window that many days ahead. A match that is not
 * revoked and has expiry tracking on is mailed to its owner, whose address comes from the user
 * service; any other match is only logged.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.utils.KLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertExpiryCheckerService
{

	@Autowired
	CertificateRepository certRepository;

	@Autowired
	EmailService emailService;

	@Autowired
	private MongoUserDetailsService userService;

	public void sendReminders()
	{
		try
		{
			// Load the email server settings
			emailService.loadSettings();

			// get the number of days for expiry
			int[] expiryDays = emailService.getExpiryReminderDays();
			if(expiryDays == null || expiryDays.length == 0)
			{
				KLogger.Write("Expiry checker started but there are no reminder periods set. No expiry notifications will be sent", KLogger.LOG_LEVEL_INFO);
				return;
			}
			else
				KLogger.Write("Expiry checker started...", KLogger.LOG_LEVEL_INFO);

			// Find all certs expiring within the specified days
			for (int days : expiryDays)
			{
				KLogger.Write("Checking for certs expiring in " + days + " days", KLogger.LOG_LEVEL_INFO);
				Date today = new Date();

				var fromCal = Calendar.getInstance();
				var toCal = Calendar.getInstance();
				fromCal.setTime(today);
				toCal.setTime(today);
				// The window runs from days-1 to days days after the current moment. For days = 30
				// it covers the 24 hours ending exactly 30 days from now, so a period matches a
				// certificate only on a run whose window contains that certificate's expiry.
				fromCal.add(Calendar.DATE, days-1);
				toCal.add(Calendar.DATE, days);

				Date fromDate = fromCal.getTime();
				Date toDate = toCal.getTime();

				List<CertManCertificate> certsExpiring = certRepository.findExpiringBetween(fromDate, toDate);
				KLogger.Write(String.format("Found %d certificates expiring in %d days", certsExpiring.size(), days), KLogger.LOG_LEVEL_INFO);

				for (CertManCertificate c : certsExpiring)
				{
					try
					{
						// Revoked certificates, and those with expiry tracking turned off, get a
						// warning in the log instead of a mail.
						if(!c.getRevoked() && c.getTrackExpiry())
						{
							Optional<CertManUser> owner = userService.findById(c.getOwnerUserId());
							// If the owner id finds no user, a warning naming the certificate is
							// logged and no mail is sent.
							if(owner.isPresent())
							{
								emailService.sendCertExpiringMail(owner.get().getEmail(), days, c);
							}
							else
							{
								String certInfo = "Cert: ID: " + c.getId() + ", Subject: [" + c.getSubjectDn() + "], Issuer: ["+ c.getIssuerDn() +"], Serial Num: " +  c.getSerialNumber();
								KLogger.Write(certInfo + " is expiring in "+ days + " days. Could not send any notification as there is no assigned owner", KLogger.LOG_LEVEL_WARN);
							}
						}
						else
						{
							String certInfo = "Cert: ID: " + c.getId() + ", Subject: [" + c.getSubjectDn() + "], Issuer: ["+ c.getIssuerDn() +"]. Serial Num: " +  c.getSerialNumber();
							KLogger.Write(certInfo + " is expiring in "+ days + " days but is " + (c.getRevoked() ? "Revoked" : "set to NOT monitor expiry") + ". Not sending a reminder", KLogger.LOG_LEVEL_WARN);
						}
					}
					catch(Exception e)
					{
						// One certificate's failure is logged and the run goes on with the rest.
						KLogger.Write("There was an error processing the expiry reminder for certificate with ID " + c.getId() + ". " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception outside a single certificate (settings or the query) ends the whole
			// run.
			KLogger.Write("There was an error processing expiry reminders. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
		}
	}
}
