/*
 * MongoDB document in the certissuers collection describing a certificate authority, built on
 * DeletedCertIssuer with its own id, name, type, certificates and request restrictions. Every
 * accessor simply reads or writes its field except setCaType, which also refreshes caTypeName from
 * CaTypes, so the numeric type and its name stay paired when the type is set that way.
 */
package com.misario.pki.certman.model.ca;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "certissuers")
public class CertAuthority extends DeletedCertIssuer {
	
	/**
	 * Spring Data maps this field to the document's _id.
	 */
	@Id
	private String id;
	private String caName;
	private int caType;
	private String caTypeName;
	private String[] caCerts;
	private String[] caCertIds;
	private String caSubjectDn;
	private String dnRestrictionId;
	/**
	 * Boxed Boolean, so an unset value reads back as null rather than false.
	 */
	private Boolean allowDnRequests;
	private String[] permittedCsrGeneratorIds;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCaName() {
		return caName;
	}

	public void setCaName(String caName) {
		this.caName = caName;
	}

	public int getCaType() {
		return caType;
	}

	/**
	 * Deriving the name here keeps caTypeName matched to caType; a later call to setCaTypeName can
	 * still overwrite the name on its own.
	 */
	public void setCaType(int caType) {
		this.caType = caType;
		this.caTypeName = CaTypes.getNameFromId(caType);
	}

	public String[] getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(String[] caCerts) {
		this.caCerts = caCerts;
	}

	public String getCaTypeName() {
		return caTypeName;
	}

	public void setCaTypeName(String caTypeName) {
		this.caTypeName = caTypeName;
	}

	public String getCaSubjectDn() {
		return caSubjectDn;
	}

	public void setCaSubjectDn(String caSubjectDn) {
		this.caSubjectDn = caSubjectDn;
	}

	public String getDnRestrictionId() {
		return dnRestrictionId;
	}

	public void setDnRestrictionId(String dnRestrictionId) {
		this.dnRestrictionId = dnRestrictionId;
	}

	public Boolean getAllowDnRequests() {
		return allowDnRequests;
	}

	public void setAllowDnRequests(Boolean allowDnRequests) {
		this.allowDnRequests = allowDnRequests;
	}

	public String[] getPermittedCsrGeneratorIds() {
		return permittedCsrGeneratorIds;
	}

	public void setPermittedCsrGeneratorIds(String[] permittedCsrGeneratorIds) {
		this.permittedCsrGeneratorIds = permittedCsrGeneratorIds;
	}

	public String[] getCaCertIds() {
		return caCertIds;
	}

	public void setCaCertIds(String[] caCertIds) {
		this.caCertIds = caCertIds;
	}

}
