/*
 * Maps one X.509 certificate to a MongoDB document in the certificates collection: its PEM text,
 * the fields parsed from it, ownership, team, lifecycle flags and an event history. Each parsing
 * constructor decodes the PEM through CertUtils and fills the parsed fields in setFieldsFromCert.
 * It then sets renewed, revoked and imported to false and trackExpiry to true, and starts the
 * history with one CREATED entry. The no-argument constructor leaves every field unset for mapping
 * or setters to fill. Several Boolean setters turn null into a default. getStatus and
 * getDaysToExpiry derive state from the flags and validTo against the current clock.
 */
package com.misario.pki.certman.model.certs;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.UserUtils;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.minidev.json.annotate.JsonIgnore;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "certificates")
public class CertManCertificate
{
	@Id
	private String id;
	/**
	 * Shared by two accessor pairs: getIssuerId/setIssuerId and getCaId/setCaId both read and
	 * write this one field.
	 */
	private String caId;
	private String localCaId;
	private String csrId;
	
	private String pemCert;
	private String commonName;
	private String subjectDn;
	/**
	 * Base64 text of the DER-encoded subject DN from CertUtils, kept next to the string form in
	 * subjectDn.
	 */
	private String subjectDnDerEncodedB64;
	private String issuerDn;
	private String issuerDnDerEncodedB64;
	/**
	 * Only the full constructor fills this, from the first entry of the CA's caCertIds; it stays
	 * null without a CA or with an empty list.
	 */
	private String issuerCertId;
	private String serialNumber;
	private String signatureAlgorithm;
	private String hashAlgorithm;
	private String publicKeyAlgorithm;
	private List<String> keyUsages;
	private List<String> enhancedKeyUsages;
	private List<String> subjectAlternativeNames;
	@Indexed
	private Date validFrom;
	/**
	 * getStatus and getDaysToExpiry both read this field, so it must be set before either is
	 * called.
	 */
	@Indexed
	private Date validTo;
	/**
	 * Display copies of validFrom and validTo, formatted once at parse time; setting validFrom or
	 * validTo later does not refresh them.
	 */
	private String validFromStr;
	private String validToStr;	
	private String ownerUserId;
	private String ownerUsername;
	@Indexed
	private String teamId;
	private Boolean renewed;
	private String renewedByCertId;
	private String renewsCertId;
	private Boolean revoked;
	private Date revocationTime;
	private String revocationReason;
	private List<CertHistory> history;
	private String extraDetails;
	/**
	 * getExtraEmails returns an empty array in place of null.
	 */
	private String[] extraEmails;
	private Boolean trackExpiry;
	private Boolean isCa;
	private Boolean isRootCa;
	private Boolean hasKeyData;
	private Boolean imported;
	private Date importTime;
	private List<String> aias;
	private List<String> cdps;
	private String thumbprint;
	private List<String> policies;
	/**
	 * Set for RSA and ML-DSA keys; eccCurve is set for EC keys instead; each stays null when its
	 * branch does not run.
	 */
	private String keySize;
	private String eccCurve;
	private String msTemplateName;
	/**
	 * Primitive, so it defaults to false and, unlike the Boolean fields, can never be null.
	 */
	private boolean dnFromCsrWasReversed;
	
	private String ski;
	private String aki;

	public CertManCertificate()
	{
	}

	@JsonIgnore
	public CertManCertificate(String pemCert)
	{
		// Parses the input as given; the stored pemCert is the result of
		// CertUtils.AddHeaderAndFooter, not the raw input.
		X509Certificate cert = CertUtils.GetCertFromPem(pemCert);
		this.pemCert = CertUtils.AddHeaderAndFooter(pemCert);
		setFieldsFromCert(cert);
		setRenewed(false);
		this.imported = false;
		this.revoked = false;
		this.trackExpiry = true;
		// No CA, request, owner or team is recorded on this path, so those ids stay null.
		this.history = new ArrayList<>();
		this.history.add(new CertHistory(CertEvents.CREATED, "Certificate created from PEM data"));
	}

	/**
	 * Overwrites every parsed field from the certificate. validFrom and validTo are assigned
	 * before the formatter runs because the display strings are built from them.
	 */
	private void setFieldsFromCert(X509Certificate cert)
	{
		this.isCa = CertUtils.IsCertificateCA(cert);
		this.validFrom = cert.getNotBefore();
		this.validTo = cert.getNotAfter();

		// The formatter is created on each call, so no instance is shared between calls. It uses
		// the JVM default time zone, so the same instant can give different strings on hosts with
		// different zones.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.validFromStr = format.format(validFrom);
		this.validToStr = format.format(validTo);

		this.subjectDn = CertUtils.GetSubjectDn(cert);
		this.setSubjectDnDerEncodedB64(CertUtils.GetSubjectDnDerEncodedB64(cert));
		this.commonName = CertUtils.GetCommonName(cert);
		this.issuerDn = CertUtils.GetIssuerDn(cert);
		this.setIssuerDnDerEncodedB64(CertUtils.GetIssuerDnDerEncodedB64(cert));
		this.serialNumber = CertUtils.GetSerialNumberAsHex(cert);
		this.signatureAlgorithm = CertUtils.GetCertificateEncryptionAlgorithm(cert);
		this.hashAlgorithm = CertUtils.GetCertificateDigestAlgorithm(cert);
		this.keyUsages = CertUtils.GetKeyUsageAsList(cert);
		this.enhancedKeyUsages = CertUtils.GetEnhancedKeyUsageAsList(cert);
		this.subjectAlternativeNames = CertUtils.GetSubjectAltNamesAsList(cert);
		this.thumbprint = CertUtils.GetThumbprint(cert);
		// Arrays.asList returns a fixed-size list backed by the array, so add or remove on the
		// stored policies throws UnsupportedOperationException.
		this.policies = Arrays.asList(CertUtils.GetPolicies(cert));
		this.aias = CertUtils.GetAias(cert);
		this.cdps = CertUtils.GetCdps(cert);
		this.isRootCa = CertUtils.IsCertificateRoot(cert);
		this.ski = CertUtils.GetSkiB64(cert);
		this.aki = CertUtils.GetAkiB64(cert);

		this.publicKeyAlgorithm = CertUtils.GetPublicKeyAlgoritm(cert);
		// These are independent substring tests, not a chain: an algorithm name matching more than
		// one runs each matching branch. For example, a name containing "EC" sets eccCurve only,
		// and keySize stays null.
		if(publicKeyAlgorithm.contains("RSA"))
		{
			keySize = CertUtils.GetCertRsaKeySize(cert);
		}
		if(publicKeyAlgorithm.contains("EC"))
		{
			eccCurve = CertUtils.GetCertEcCurveName(cert);
		}
		if(publicKeyAlgorithm.contains("ML-DSA"))
		{
			keySize = CertUtils.GetMlDsaKeySize(publicKeyAlgorithm);
		}
	}

	/**
	 * Delegates with no CA, request, team or extra emails, so caId, csrId, teamId and issuerCertId
	 * stay null. A null user (no signed-in user) leaves the certificate without an owner.
	 */
	@JsonIgnore
	public CertManCertificate(LocalCaConfig ca, CertManUser user)
	{
		// The CA slot is null, so caId, issuerCertId and localCaId are not set here. With user
		// alice and CA Root1, the history message ends "user 'alice' created Local CA 'Root1'".
		// With no user, it names the logged-in user from UserUtils instead.
		this(null, ca.getCaCetificatePem(), null, user, null, "CA certificate added by Certdog",
						null, "CA Certificate imported by Certdog when user '"
										+ (user != null ? user.getUsername() : UserUtils.GetLoggedInUsername()) + "' created Local CA '" + ca.getName() + "'");
	}

	/**
	 * ca, request, team and user may be null; a null user leaves no owner. Unlike the
	 * PEM-only constructor, pemCert is stored exactly as passed.
	 */
	@JsonIgnore
	public CertManCertificate(CertAuthority ca,
														String pemCert,
														CertificateRequest request,
														CertManUser user,
														CertManTeam team,
														String extraDetails,
														String[] extraEmails,
														String historyMessage)
	{
		if(ca != null)
		{
			this.caId = ca.getId();
		}
		if(request != null)
		{
			this.csrId = request.getId();
		}
		// The owner and team fields are assigned before parsing, so they hold their values even
		// though the parsed fields come later.
		this.pemCert = pemCert;
		this.ownerUserId = user != null ? user.getId() : null;
		this.ownerUsername = user != null ? user.getUsername() : null;
		this.teamId = team != null ? team.getId() : null;

		X509Certificate cert = CertUtils.GetCertFromPem(this.pemCert);

		setFieldsFromCert(cert);
		this.extraDetails = extraDetails;
		this.extraEmails = extraEmails;

		if(ca != null)
		{
			// Only the first CA certificate id is used; any further ids are ignored.
			if (ca.getCaCertIds() != null && ca.getCaCertIds().length > 0)
			{
				this.issuerCertId = ca.getCaCertIds()[0];
			}
		}
		this.renewed = false;
		this.revoked = false;
		this.trackExpiry = true;
		this.imported = false;
		// The history always starts with exactly one entry, carrying the caller's historyMessage,
		// which may be null.
		this.history = new ArrayList<>();
		this.history.add(new CertHistory(CertEvents.CREATED, historyMessage));
	}

	@JsonIgnore
	public float getDaysToExpiry()
	{
		// Divides the milliseconds left until validTo by 86,400,000 as a float. For example, 36
		// hours left (129,600,000 ms) gives 1.5. After expiry the result is negative. validTo must
		// be non-null.
		Date now = new Date();
		long difference = validTo.getTime() - now.getTime();
		return difference / 86400000f;
	}

	@JsonIgnore
	public void addHistoryEvent(String event, String details)
	{
		// Creates the list on first use, because a document built by the no-argument constructor
		// or passed through setHistory(null) has no list.
		if(history == null)
		{
			history = new ArrayList<>();
		}
		history.add(new CertHistory(event, details));
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Alias for caId; it reads the same field as getCaId.
	 */
	public String getIssuerId()
	{
		return caId;
	}

	public void setIssuerId(String caId)
	{
		this.caId = caId;
	}

	public String getCaId()
	{
		return caId;
	}

	public void setCaId(String caId)
	{
		this.caId = caId;
	}

	public String getCsrId()
	{
		return csrId;
	}

	public void setCsrId(String csrId)
	{
		this.csrId = csrId;
	}

	public String getPemCert()
	{
		return pemCert;
	}

	public void setPemCert(String pemCert)
	{
		this.pemCert = pemCert;
	}

	public String getSubjectDn()
	{
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn)
	{
		this.subjectDn = subjectDn;
	}

	public String getIssuerDn()
	{
		return issuerDn;
	}

	public void setIssuerDn(String issuerDn)
	{
		this.issuerDn = issuerDn;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm)
	{
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public List<String> getKeyUsages()
	{
		return keyUsages;
	}

	public void setKeyUsages(List<String> keyUsages)
	{
		this.keyUsages = keyUsages;
	}

	public List<String> getEnhancedKeyUsages()
	{
		return enhancedKeyUsages;
	}

	public void setEnhancedKeyUsages(List<String> enhancedKeyUsages)
	{
		this.enhancedKeyUsages = enhancedKeyUsages;
	}

	public List<String> getSubjectAlternativeNames()
	{
		return subjectAlternativeNames;
	}

	public void setSubjectAlternativeNames(List<String> subjectAlternativeNames)
	{
		this.subjectAlternativeNames = subjectAlternativeNames;
	}

	public Date getValidFrom()
	{
		return validFrom;
	}

	public void setValidFrom(Date validFrom)
	{
		this.validFrom = validFrom;
	}

	public Date getValidTo()
	{
		return validTo;
	}

	public void setValidTo(Date validTo)
	{
		this.validTo = validTo;
	}

	public String getOwnerUserId()
	{
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId)
	{
		this.ownerUserId = ownerUserId;
	}

	public String getOwnerUsername()
	{
		return ownerUsername;
	}

	public void setOwnerUsername(String ownerUsername)
	{
		this.ownerUsername = ownerUsername;
	}

	public String getValidFromStr()
	{
		return validFromStr;
	}

	public void setValidFromStr(String validFromStr)
	{
		this.validFromStr = validFromStr;
	}

	public String getValidToStr()
	{
		return validToStr;
	}

	public void setValidToStr(String validToStr)
	{
		this.validToStr = validToStr;
	}

	public List<CertHistory> getHistory()
	{
		return history;
	}

	public void setHistory(List<CertHistory> history)
	{
		this.history = history;
	}

	public String getExtraDetails()
	{
		return extraDetails;
	}

	public void setExtraDetails(String extraDetails)
	{
		this.extraDetails = extraDetails;
	}

	public String[] getExtraEmails()
	{
		// Never returns null, but a non-null result is the stored array itself, so writing to its
		// elements changes this certificate's emails.
		return extraEmails == null ? new String[0] : extraEmails;
	}

	public void setExtraEmails(String[] extraEmails)
	{
		this.extraEmails = extraEmails;
	}

	public String getCommonName()
	{
		return commonName;
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public String getTeamId()
	{
		return teamId;
	}

	public void setTeamId(String teamId)
	{
		this.teamId = teamId;
	}

	public Boolean getTrackExpiry()
	{
		return trackExpiry;
	}

	public void setTrackExpiry(Boolean trackExpiry)
	{
		// default to true when not set
		this.trackExpiry = trackExpiry == null ? true : trackExpiry;
	}

	public Boolean getIsCa()
	{
		return isCa;
	}

	public void setIsCa(Boolean ca)
	{
		// Like setRevoked, setRenewed, setHasKeyData and setRootCa, this maps null to false. The
		// matching getter returns the field as is, so it can still return null when the field was
		// never assigned.
		isCa = ca == null ? false : ca;
	}

	public Boolean getRevoked()
	{
		return revoked;
	}

	public void setRevoked(Boolean revoked)
	{
		this.revoked = revoked == null ? false : revoked;
	}

	public Boolean getRenewed()
	{
		return renewed;
	}

	public void setRenewed(Boolean renewed)
	{
		this.renewed = renewed == null ? false : renewed;
	}

	public String getLocalCaId()
	{
		return localCaId;
	}

	public void setLocalCaId(String localCaId)
	{
		this.localCaId = localCaId;
	}

	public String getIssuerCertId()
	{
		return issuerCertId;
	}

	public void setIssuerCertId(String issuerCertId)
	{
		this.issuerCertId = issuerCertId;
	}

	public Boolean getHasKeyData()
	{
		return hasKeyData;
	}

	public void setHasKeyData(Boolean hasKeyData)
	{
		this.hasKeyData = hasKeyData == null ? false : hasKeyData;
	}

	public String getRenewedByCertId()
	{
		return renewedByCertId;
	}

	public void setRenewedByCertId(String renewedByCertId)
	{
		this.renewedByCertId = renewedByCertId;
	}

	public String getRenewsCertId()
	{
		return renewsCertId;
	}

	public void setRenewsCertId(String renewsCertId)
	{
		this.renewsCertId = renewsCertId;
	}

	/**
	 * Defaults the other way round from the flags above: the getter maps null to false, while
	 * setImported stores null unchanged.
	 */
	public Boolean getImported()
	{
		return imported == null ? false : imported;
	}

	public void setImported(Boolean imported)
	{
		this.imported = imported;
	}

	public Date getImportTime()
	{
		return importTime;
	}

	public void setImportTime(Date importTime)
	{
		this.importTime = importTime;
	}

	public List<String> getAias()
	{
		return aias;
	}

	public void setAias(List<String> aias)
	{
		this.aias = aias;
	}

	public List<String> getCdps()
	{
		return cdps;
	}

	public void setCdps(List<String> cdps)
	{
		this.cdps = cdps;
	}

	public String getThumbprint()
	{
		return thumbprint;
	}

	public void setThumbprint(String thumbprint)
	{
		this.thumbprint = thumbprint;
	}

	public List<String> getPolicies()
	{
		return policies;
	}

	public void setPolicies(List<String> policies)
	{
		this.policies = policies;
	}

	public String getKeySize()
	{
		return keySize;
	}

	public void setKeySize(String keySize)
	{
		this.keySize = keySize;
	}

	public String getEccCurve()
	{
		return eccCurve;
	}

	public void setEccCurve(String eccCurve)
	{
		this.eccCurve = eccCurve;
	}

	public String getMsTemplateName()
	{
		return msTemplateName;
	}

	public void setMsTemplateName(String msTemplateName)
	{
		this.msTemplateName = msTemplateName;
	}

	public boolean getDnFromCsrWasReversed()
	{
  	return this.dnFromCsrWasReversed;
	}

	public void setDnFromCsrWasReversed(boolean dnFromCsrWasReversed)
	{
		this.dnFromCsrWasReversed = dnFromCsrWasReversed;
	}

	/**
	 * The accessor names differ from the field isRootCa, so bean-based tools see this property as
	 * rootCa.
	 */
	public Boolean getRootCa()
	{
		return isRootCa;
	}

	public void setRootCa(Boolean rootCa)
	{
		isRootCa = rootCa == null ? false : rootCa;
	}

	/**
	 * Checks run in a fixed priority: revoked, then expired, then renewed. A revoked and expired
	 * certificate reports Revoked, and a renewed certificate past validTo reports Expired. revoked
	 * and renewed are unboxed here, so both must be non-null, and validTo must be set.
	 */
	public String getStatus()
	{
		if(revoked)
		{
			return "Revoked";
		}
		else if(getValidTo().before(new Date()))
		{
			return "Expired";
		}
		else if(renewed)
		{
			return "Renewed";
		}
		return "Active";
	}

	public String getSubjectDnDerEncodedB64()
	{
		return subjectDnDerEncodedB64;
	}

	public void setSubjectDnDerEncodedB64(String subjectDnDerEncodedB64)
	{
		this.subjectDnDerEncodedB64 = subjectDnDerEncodedB64;
	}

	public String getIssuerDnDerEncodedB64()
	{
		return issuerDnDerEncodedB64;
	}

	public void setIssuerDnDerEncodedB64(String issuerDnDerEncodedB64)
	{
		this.issuerDnDerEncodedB64 = issuerDnDerEncodedB64;
	}

	public String getSki()
	{
		return ski;
	}

	public void setSki(String ski)
	{
		this.ski = ski;
	}

	public String getAki()
	{
		return aki;
	}

	public void setAki(String aki)
	{
		this.aki = aki;
	}

	public String getPublicKeyAlgorithm()
	{
		return publicKeyAlgorithm;
	}

	public void setPublicKeyAlgorithm(String publicKeyAlgorithm)
	{
		this.publicKeyAlgorithm = publicKeyAlgorithm;
	}

	public Date getRevocationTime()
	{
		return revocationTime;
	}

	public void setRevocationTime(Date revocationTime)
	{
		this.revocationTime = revocationTime;
	}

	public String getRevocationReason()
	{
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason)
	{
		this.revocationReason = revocationReason;
	}
}
