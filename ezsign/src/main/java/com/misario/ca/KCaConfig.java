/*
 * Holds one CA's signing setup as a plain Lombok bean; nothing here checks or links the fields, so
 * which of them are filled depends on keyStoreType and on whether the CA still waits for a
 * certificate.
 */
package com.misario.ca;

import com.misario.ca.algs.KAlgDetails;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything a local CA needs to sign: its algorithm, certificate, names, validity, the URLs it
 * puts in what it issues, and the token that holds its key (a P12 for SOFTWARE, else the
 * serialised EzSign key object and the token's settings).
 */
@Getter
@Setter
public class KCaConfig {

	private KAlgDetails algorithm;
	private String friendlyName;
	private X509Certificate caCertificate;
	private String subjectDn;
	private String issuerDn;
	private String p12B64Data;
	private String keyStorePassword;
	private LocalDateTime validFrom;
	private LocalDateTime validTo;
	private String[] issuerAuthorityInformationAccess;
	private String[] ocspAuthorityInformationAccess;
	private String[] crlDistributionPoints;
	/**
	 * For non-SOFTWARE tokens, holds the key as the serialised KObject string that new
	 * KObject(String) turns back into the same key.
	 */
	private String ezSignPrivateKeyData;
	private boolean awaitingCertFromCsr;
	private String b64CsrData;
	private String keyStoreType;
	private String pkcs11Library;
	private int pkcs11Slot;
	/**
	 * A Boolean rather than a boolean, so unlike pkcs11Slot (0 by default) it can be null when
	 * never set.
	 */
	private Boolean pkcsllUseModuleProtection;
	private String pkcs11HsmModel;
	private String azureKeyVaultClientId;
	private String azureKeyVaultName;
	private String azureKeyVaultTenantId;
	private String googleKmsJsonCredentialString;
	private String googleKmsKeyRing;
	private String googleKmsLocation;
	private String googleKmsProject;
}
