/*
 * Plain Lombok data holder for an ACME external account binding key and its owning user and
 * service. The creation date is kept both as a Date and as a string.
 */
package com.misario.pki.certman.model.acme.api;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AcmeExternalAccountBindingKeyApi {
	
	private String kid;
	private Date creationDate;
	private String creationDateStr;
	private String alias;
	private String acmeServiceId;
	private String userId;
	private String algorithm;
	private String Key;

}
