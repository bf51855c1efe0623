/*
 * MongoDB document in issuedserialnums recording one serial number issued under a local CA, linked
 * by that CA config's id. BigInteger holds serials wider than a long.
 */
package com.misario.pki.certman.model.ca.local;

import java.math.BigInteger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@Document(collection = "issuedserialnums")
public class IssuedSerialNumbers {
	
	@Id
	private String id;
	private String localCaConfigId;
	private BigInteger serialNumber;

}
