/*
 * Plain data holder for an ACME account, with Lombok generating getters, setters and a no-argument
 * constructor. The creation time is kept both as a Date and as a separate string.
 */
package com.misario.pki.certman.model.acme.api;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AcmeAccountApi {

	private String kid;
	private String alias;
	private String acmeServiceId;
	private String status;
	private String[] contact;
	private boolean termsOfServiceAgreed;
	private String orders;
	private Date createdAt;
	private String createdAtStr;
	private String initialIp;
	
}
