/*
 * Holds string constants that name certificate history events and are stored as the event text of
 * history entries; CertManCertificate's parsing constructors record CREATED. The values are
 * readable phrases, several with spaces, so they need no mapping before display, and code that
 * compares against stored history must match the exact text.
 */
package com.misario.pki.certman.model.certs;

public class CertEvents
{
	public static final String REVOKED = "revoked";
	public static final String CREATED = "created";
	public static final String RENEWED = "renewed";
	public static final String RETIRED = "retired";
	public static final String DOWNLOADED = "downloaded";

	public static final String DETAILS_UPDATED = "details updated";
	public static final String EMAILS_UPDATED = "emails updated";
	public static final String REMINDER_EMAIL_SENT = "reminder email sent";

	public static final String MANUALLY_IMPORTED = "manually imported";
	public static final String IMPORTED_BY_SYSTEM = "imported by system";

	public static final String TEAM_CHANGED = "team changed";
	public static final String OWNER_CHANGED = "owner changed";

	public static final String ISSUANCE_APPROVED = "issuance approved";

	public static final String REVOCATION_APPROVED = "revocation approved";
	public static final String REVOCATION_REJECTED = "revocation rejected";
}
