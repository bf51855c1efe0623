/*
 * Mutable holder for an id and a reason string, with Lombok-generated accessors and a no-argument
 * constructor.
 */
package com.misario.pki.certman.model.ca.local.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RevokeLocalCaApi
{
	private String id;
	private String reason;
}
