/*
 * MongoDB document in lastserialnums pairing a local CA config id with a long counter of the last
 * serial number increment.
 */
package com.misario.pki.certman.model.ca.local;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@Document(collection = "lastserialnums")
public class LastSerialNumbers {
	
	@Id
	private String id;
	private String localCaConfigId;
	private long lastSerialNumberIncrement;

}
