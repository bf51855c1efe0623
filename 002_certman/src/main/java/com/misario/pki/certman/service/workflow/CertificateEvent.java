/*
 * Lists the certificate events, each paired with a display string stored in dbString and read
 * through its generated getter.
 */
package com.misario.pki.certman.service.workflow;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum CertificateEvent
{
	ISSUED("Certificate Issued"),
	REVOKED("Certificate Revoked"),
	DELETED("Certificate Deleted"),
	IMPORTED("Certificate Imported");

	@Getter
	final String dbString;
}
