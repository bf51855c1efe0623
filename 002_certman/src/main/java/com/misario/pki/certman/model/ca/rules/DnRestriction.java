/*
 * Persists, in the MongoDB collection dnrestrictions, a named set of on/off flags and allow-lists
 * for DNS domains, organisations and countries, with accessors and a no-argument constructor
 * generated by Lombok. The flags are boxed Booleans, so a stored flag can be null as well as true
 * or false.
 */
package com.misario.pki.certman.model.ca.rules;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@NoArgsConstructor
@Document(collection = "dnrestrictions")
public class DnRestriction
{
	@Id
	private String id;
	
	private String name;
	
	private Boolean restrictDnsDomains;
	private Boolean allowSubDomainsDnsDomains;
	private String[] allowedDnsDomains;
	private Boolean denyWildcardDnsDomains;
	private Boolean denyOrgUnits;
	
	private Boolean restrictOrganisations;
	private String[] allowedOrganisations;
	
	private Boolean restrictCountries;
	private String[] allowedCountries;
}
