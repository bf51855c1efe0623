/*
 * MongoDB document in "localcarevokedcerts" that records one revocation at a local CA. It links to
 * that CA by localCaConfigId and to the stored certificate by certId.
 */
package com.misario.pki.certman.model.ca.local;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One certificate revoked at a local CA. The OCSP responder reads the same documents, and the CRLs
 * of the CA list them.
 */
@Getter
@Setter
@NoArgsConstructor
@Document(collection = "localcarevokedcerts")
public class RevokedCert {

	@Id
	private String id;
	private String localCaConfigId;
	/**
	 * Lower case hex, as CertUtils.GetSerialNumberAsHex writes it.
	 */
	private String serialNumber;
	/**
	 * Text form of the reason, taken from RevocationReasons; its index in that list is the number
	 * in reason, so "superseded" is 4.
	 */
	private String reasonString;
	/**
	 * The RFC 5280 reason code of reasonString.
	 */
	private int reason;
	private Date dateRevoked;
	private String revokedByUserId;
	private String certId;

}
