/*
 * Lombok request body carrying only the ACME service and user identifiers for a binding key.
 */
package com.misario.pki.certman.model.acme.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AcmeExternalAccountBindingKeyRequest {

	private String acmeServiceId;
	private String userId;
	
}
