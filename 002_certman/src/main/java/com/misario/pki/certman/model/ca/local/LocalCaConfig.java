/*
 * Persists a locally hosted CA in the localca MongoDB collection and turns it into the KCaConfig
 * used for signing. The request constructor copies a LocalCaConfigApi, replacing nulls with empty
 * arrays or defaults and starting CRL state at epoch time and number 1; certificate, key data and
 * validity are filled in later through setters. getCaConfig merges these stored fields with a
 * KeyStoreEntry, decrypting its secrets and adding settings for PKCS11, Azure Key Vault or Google
 * KMS stores. It calls getAlgorithm to pick EC, ML-DSA or RSA parameters from the stored strings.
 */
package com.misario.pki.certman.model.ca.local;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.ca.KCaConfig;
import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KMldsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.pki.certman.model.ca.local.api.LocalCaConfigApi;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CertUtils;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@Document(collection = "localca")
public class LocalCaConfig {

	@Id
	private String id;
	private String keyStoreId;
	private String name;
	private String friendlyName;
	private String signatureAlgorithm;
	private String hashAlgorithm;
	private String keySize;
	private String curveName;
	private String subjectDn;
	private String issuerDn;
	/**
	 * Used when no value is supplied; the request constructor always overwrites it with the
	 * request's lifetime.
	 */
	private int lifetimeInDays = 365;
	private LocalDateTime validFrom;
	private LocalDateTime validTo;
	private String p12B64Data;
	/**
	 * Parsed by getCaConfig whenever awaitingCertFromCsr is false.
	 */
	private String caCetificatePem;
	private String caCertificateId;
	private boolean rootCa;
	private String issuerId;
	private String b64CsrData;
	private boolean awaitingCertFromCsr = false;
	private String[] crlDistributionPoints;
	private String[] authInfoAccessOcspUrls;
	private String[] authInfoAccessIssuerUrls;
	/**
	 * Default of -1 holds only for the no-argument constructor; the request constructor copies the
	 * request's path length.
	 */
	private int pathLength = -1;
	private boolean generateCrl;
	private int crlLifetimeMinutes;
	private int crlGenerationMinutes;
	private String crlFilename;
	/**
	 * Set to epoch time by the request constructor.
	 */
	private Date lastCrlGenerationTime;
	private int lastCrlNumber;
	private String lastCrlDataPem;
	private String ezSignPrivateKeyData;
	private String[] policies;
	/**
	 * Boxed so a document loaded without these fields yields null rather than a default; the
	 * initializers below apply only to newly built objects.
	 */
	private Boolean sequentialSerialNumbers;
	private BigInteger firstSerialNumber;
	private Boolean online = true;
	private Boolean revoked = false;

	public LocalCaConfig() {
		super();
	}
	
	/**
	 * Builds a new CA record from an API request; id, validity, keystore data, certificate and CSR
	 * stay null until set separately.
	 */
	public LocalCaConfig (LocalCaConfigApi conf) throws Exception {
		keyStoreId = conf.getKeyStoreId();
		name = conf.getName();
		// friendlyName starts out equal to name.
		friendlyName = conf.getName();
		signatureAlgorithm = conf.getSignatureAlgorithm();
		hashAlgorithm = conf.getHashAlgorithm();
		keySize = conf.getKeySize();
		curveName = conf.getCurveName();
		// Only the subject DN has spaces removed; issuerDn on the next line takes the same request
		// value unchanged, so the two may differ textually.
		subjectDn = CertUtils.RemoveSpacesFromDN(conf.getSubjectDn());
		issuerDn = conf.getSubjectDn();
		lifetimeInDays = conf.getLifetimeInDays();
		rootCa = conf.isRootCa();
		issuerId = conf.getIssuerId();
		// Null URL, distribution point and policy lists become empty arrays so later readers can
		// iterate without a null check.
		authInfoAccessOcspUrls = conf.getAuthInfoAccessOcspUrls() == null ? new String[0] : conf.getAuthInfoAccessOcspUrls();
		authInfoAccessIssuerUrls = conf.getAuthInfoAccessIssuerUrls() == null ? new String[0] : conf.getAuthInfoAccessIssuerUrls();
		crlDistributionPoints = conf.getCrlDistributionPoints() == null ? new String[0] : conf.getCrlDistributionPoints();
		generateCrl = conf.getGenerateCrl();
		crlLifetimeMinutes = conf.getCrlLifetimeMinutes();
		crlGenerationMinutes = conf.getCrlGenerationMinutes();
		crlFilename = conf.getCrlFilename();
		pathLength = conf.getPathLength();
		// Epoch time, so the last CRL generation appears arbitrarily old.
		Date longAgo = new Date();
		longAgo.setTime(0);
		lastCrlGenerationTime = longAgo;
		lastCrlNumber = 1;
		policies = conf.getPolicies() == null ? new String[0] : conf.getPolicies();
		// A null request flag means non-sequential serials; a null online flag means online.
		sequentialSerialNumbers = conf.getSequentialSerialNumbers() == null ? false : conf.getSequentialSerialNumbers();
		online = conf.getOnline() == null ? true : conf.getOnline();
	}
	
	@JsonIgnore
	public KCaConfig getCaConfig(KeyStoreEntry keyStore) {
		
		KCaConfig caConfig = new KCaConfig();
		caConfig.setAlgorithm(getAlgorithm());
		caConfig.setFriendlyName(friendlyName);
		// While a certificate is awaited for the CSR, caCetificatePem is not parsed, so it need
		// not hold a certificate then.
		if (!awaitingCertFromCsr) {
			caConfig.setCaCertificate(CertUtils.GetCertFromPem(caCetificatePem));
		}
		caConfig.setSubjectDn(subjectDn);
		caConfig.setIssuerDn(issuerDn);
		caConfig.setP12B64Data(p12B64Data);
		try {
			// The keystore entry stores its password encrypted; only the decrypted form is passed
			// on.
			caConfig.setKeyStorePassword(Crypto.DecryptPassword(keyStore.getPassword()));
		} catch (Exception e) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error decrypting the keystore password. " + e.getMessage());
		}
		caConfig.setValidFrom(validFrom);
		caConfig.setValidTo(validTo);
		caConfig.setIssuerAuthorityInformationAccess(authInfoAccessIssuerUrls);
		caConfig.setOcspAuthorityInformationAccess(authInfoAccessOcspUrls);
		caConfig.setCrlDistributionPoints(crlDistributionPoints);
		caConfig.setEzSignPrivateKeyData(ezSignPrivateKeyData);
		caConfig.setAwaitingCertFromCsr(awaitingCertFromCsr);
		caConfig.setB64CsrData(getB64CsrData());
		
		caConfig.setKeyStoreType(keyStore.getKeyStoreType());
		// The type checks are case-insensitive, so "pkcs11" and "PKCS11" take the same branch; a
		// type matching none of the three adds no store-specific settings.
		if(caConfig.getKeyStoreType().equalsIgnoreCase("PKCS11")) {
			caConfig.setPkcs11Library(keyStore.getPkcs11Library());
			caConfig.setPkcs11Slot(keyStore.getPkcs11Slot());
			caConfig.setPkcsllUseModuleProtection(keyStore.getPkcsllUseModuleProtection());
			caConfig.setPkcs11HsmModel(keyStore.getPkcs11HsmModel());
		}
		if(caConfig.getKeyStoreType().equalsIgnoreCase("AZUREKEYVAULT")) {
			caConfig.setAzureKeyVaultClientId(keyStore.getAzureKeyVaultClientId());
			caConfig.setAzureKeyVaultName(keyStore.getAzureKeyVaultName());
			caConfig.setAzureKeyVaultTenantId(keyStore.getAzureKeyVaultTenantId());			
		}
		if(caConfig.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
			try {
				// The Google KMS credential JSON is stored encrypted, like the password, and
				// decrypted with the same routine.
				String clearJsonCreds = Crypto.DecryptPassword(keyStore.getGoogleKmsJsonCredentialString());
				caConfig.setGoogleKmsJsonCredentialString(clearJsonCreds);
			} catch (Exception e) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error decrypting the Google KMS credentials. " + e.getMessage());
			}
			caConfig.setGoogleKmsKeyRing(keyStore.getGoogleKmsKeyRing());
			caConfig.setGoogleKmsLocation(keyStore.getGoogleKmsLocation());
			caConfig.setGoogleKmsProject(keyStore.getGoogleKmsProject());
		}
		
		return caConfig;
	}
	
	@JsonIgnore
	public KAlgDetails getAlgorithm() {
		if (signatureAlgorithm.compareTo(KAlgDetails.EC) == 0) {
			return new KEcdsaAlg(curveName, hashAlgorithm);
		} else if (signatureAlgorithm.startsWith("ML-DSA")) {
			// Trimming first drops trailing spaces, so "ML-DSA-87 " still yields "87".
			String securityLevel = signatureAlgorithm.trim().substring(signatureAlgorithm.trim().length() - 2);
			return new KMldsaAlg(securityLevel);
		} else {
			return new KRsaAlg(Integer.parseInt(keySize), hashAlgorithm);
		}
	}
	
	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

	public String getIssuerDn() {
		return issuerDn;
	}

	public void setIssuerDn(String issuerDn) {
		this.issuerDn = issuerDn;
	}

	public LocalDateTime getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(LocalDateTime validFrom) {
		this.validFrom = validFrom;
	}

	public LocalDateTime getValidTo() {
		return validTo;
	}

	public void setValidTo(LocalDateTime validTo) {
		this.validTo = validTo;
	}

	public String getP12B64Data() {
		return p12B64Data;
	}

	public void setP12B64Data(String p12B64Data) {
		this.p12B64Data = p12B64Data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLifetimeInDays() {
		return lifetimeInDays;
	}

	public void setLifetimeInDays(int lifetimeInDays) {
		this.lifetimeInDays = lifetimeInDays;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public String getKeySize() {
		return keySize;
	}

	public void setKeySize(String keySize) {
		this.keySize = keySize;
	}

	public String getCurveName() {
		return curveName;
	}

	public void setCurveName(String curveName) {
		this.curveName = curveName;
	}

	public String getCaCetificatePem() {
		return caCetificatePem;
	}

	/**
	 * Stored as PEM text and parsed only later, by getCaConfig.
	 */
	public void setCaCetificatePem(String caCetificatePem) {
		this.caCetificatePem = caCetificatePem;
	}

	public boolean isRootCa() {
		return rootCa;
	}

	public void setRootCa(boolean rootCa) {
		this.rootCa = rootCa;
	}

	public String getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(String issuerId) {
		this.issuerId = issuerId;
	}

	public String[] getCrlDistributionPoints() {
		return crlDistributionPoints;
	}

	public void setCrlDistributionPoints(String[] crlDistributionPoints) {
		this.crlDistributionPoints = crlDistributionPoints;
	}

	public String[] getAuthInfoAccessOcspUrls() {
		return authInfoAccessOcspUrls;
	}

	public void setAuthInfoAccessOcspUrls(String[] authInfoAccessOcspUrls) {
		this.authInfoAccessOcspUrls = authInfoAccessOcspUrls;
	}

	public String[] getAuthInfoAccessIssuerUrls() {
		return authInfoAccessIssuerUrls;
	}

	public void setAuthInfoAccessIssuerUrls(String[] authInfoAccessIssuerUrls) {
		this.authInfoAccessIssuerUrls = authInfoAccessIssuerUrls;
	}

	public boolean getGenerateCrl() {
		return generateCrl;
	}

	public void setGenerateCrl(boolean generateCrl) {
		this.generateCrl = generateCrl;
	}

	public int getCrlLifetimeMinutes() {
		return crlLifetimeMinutes;
	}

	public void setCrlLifetimeMinutes(int crlLifetimeMinutes) {
		this.crlLifetimeMinutes = crlLifetimeMinutes;
	}

	public int getCrlGenerationMinutes() {
		return crlGenerationMinutes;
	}

	public void setCrlGenerationMinutes(int crlGenerationMinutes) {
		this.crlGenerationMinutes = crlGenerationMinutes;
	}

	public String getCrlFilename() {
		return crlFilename;
	}

	public void setCrlFilename(String crlFilename) {
		this.crlFilename = crlFilename;
	}

	public Date getLastCrlGenerationTime() {
		return lastCrlGenerationTime;
	}

	/**
	 * Starts at epoch via the request constructor.
	 */
	public void setLastCrlGenerationTime(Date lastCrlGenerationTime) {
		this.lastCrlGenerationTime = lastCrlGenerationTime;
	}

	public int getLastCrlNumber() {
		return lastCrlNumber;
	}

	/**
	 * Starts at 1 via the request constructor.
	 */
	public void setLastCrlNumber(int lastCrlNumber) {
		this.lastCrlNumber = lastCrlNumber;
	}

	public String getCaCertificateId() {
		return caCertificateId;
	}

	public void setCaCertificateId(String caCertificateId) {
		this.caCertificateId = caCertificateId;
	}

	public String getKeyStoreId() {
		return keyStoreId;
	}

	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}

	public String getEzSignPrivateKeyData() {
		return ezSignPrivateKeyData;
	}

	public void setEzSignPrivateKeyData(String ezSignPrivateKeyData) {
		this.ezSignPrivateKeyData = ezSignPrivateKeyData;
	}

	public String getB64CsrData() {
		return b64CsrData;
	}

	public void setB64CsrData(String b64CsrData) {
		this.b64CsrData = b64CsrData;
	}

	public boolean getAwaitingCertFromCsr() {
		return awaitingCertFromCsr;
	}

	/**
	 * While true, getCaConfig skips parsing caCetificatePem and passes the CSR data along instead.
	 */
	public void setAwaitingCertFromCsr(boolean awaitingCertFromCsr) {
		this.awaitingCertFromCsr = awaitingCertFromCsr;
	}

	public int getPathLength() {
		return pathLength;
	}

	/**
	 * Defaults to -1 for objects built with the no-argument constructor.
	 */
	public void setPathLength(int pathLength) {
		this.pathLength = pathLength;
	}

	public String[] getPolicies() {
		return policies;
	}

	public void setPolicies(String[] policies) {
		this.policies = policies;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * May return null for records loaded without this field, since the false default is applied
	 * only by the request constructor.
	 */
	public Boolean getSequentialSerialNumbers() {
		return sequentialSerialNumbers;
	}

	public void setSequentialSerialNumbers(Boolean sequentialSerialNumbers) {
		this.sequentialSerialNumbers = sequentialSerialNumbers;
	}

	public BigInteger getFirstSerialNumber() {
		return firstSerialNumber;
	}

	public void setFirstSerialNumber(BigInteger firstSerialNumber) {
		this.firstSerialNumber = firstSerialNumber;
	}

	/**
	 * Null only if a stored document or a setter supplies it; new objects start at true.
	 */
	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public Boolean getRevoked() {
		return revoked;
	}

	/**
	 * Starts false on new objects; neither constructor sets it otherwise.
	 */
	public void setRevoked(Boolean revoked) {
		this.revoked = revoked;
	}

	public String getLastCrlDataPem() {
		return lastCrlDataPem;
	}

	/**
	 * Holds the most recently generated CRL as PEM text, alongside lastCrlNumber and
	 * lastCrlGenerationTime.
	 */
	public void setLastCrlDataPem(String lastCrlDataPem) {
		this.lastCrlDataPem = lastCrlDataPem;
	}

}
