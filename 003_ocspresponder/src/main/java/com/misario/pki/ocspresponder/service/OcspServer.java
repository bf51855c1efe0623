/*
 * Holds one OCSP responder's configuration, certificates and EzSign signing instance, and answers
 * revocation-status queries for it. The constructor parses the CA and signing certificates from
 * PEM and derives the responder ID and certificate chain from the signing certificate. It marks
 * the responder not ready when either certificate is missing or fails to parse, and rethrows any
 * failure to create the EzSign instance. getRevocationStatus dispatches on the configured status
 * source, either to the local CA records or to a CRL. That CRL is cached in the crl field and
 * refreshed on a timer through crlHasExpired and lastCrlFetchEpoch. OcspServers uses isReady and
 * isIssuer to choose a responder before asking it for status.
 */
package com.misario.pki.ocspresponder.service;

import com.misario.ca.signers.EzSignContentSigner;
import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.pki.ocspresponder.logs.KLogger;
import com.misario.pki.ocspresponder.model.KeyStoreEntry;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.model.StatusSourceLocation;
import com.misario.pki.ocspresponder.signers.EzSignOcspContentSigner;
import com.misario.pki.ocspresponder.signers.OcspSigner;
import com.misario.pki.ocspresponder.utils.CertUtils;
import com.misario.pki.ocspresponder.utils.CrlUtils;
import com.misario.pki.ocspresponder.utils.Crypto;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

//Class for managing OCSP responder. Has methods for initialising and getting signer/certificates etc
public class OcspServer {

	/**
	 * Joined with the config id in getChannelName, so config id "7" gives the channel "OCSP-7".
	 */
	public static final String EZSIGN_CHANNEL_NAME = "OCSP-";


	OcspConfig config;
	KEzSign ezSign;
	EzSignContentSigner contentSigner = null;
	/**
	 * Copied from the config in the constructor; after that it changes only through
	 * setLastUpdateEpoch.
	 */
	long lastUpdateEpoch;
	X509Certificate caCertificate;
	X509Certificate signingCertificate;
	X509CertificateHolder[] certChain;
	private RespID responderId;
	/**
	 * GetServerForRequest skips servers whose flag is false, so a server without usable
	 * certificates is never routed requests.
	 */
	private boolean ready = false;

	/**
	 * Millisecond timestamp of the last CRL fetch; zero means nothing has been loaded, which makes
	 * crlHasExpired force a fetch.
	 */
	long lastCrlFetchEpoch;
	/**
	 * Cached between requests and shared by every CRL-based status lookup of this responder.
	 */
	X509CRL crl;

	public OcspServer (OcspConfig config, KeyStoreEntry keyStore) throws Exception {
		try {

			// A null enabled flag defaults to true, and the default is written into the caller's
			// config object itself.
			if(config.getEnabled() == null) {
				config.setEnabled(true);
			}

			this.config = config;
			// Assumed ready until a check below fails; each failure only clears the flag, so one
			// missing certificate keeps the server out of routing.
			this.ready = true;

			try {
				//if we don't have a CA Cert then we might have just added this OCSP Server config
				if (config.getCaCertificatePem() == null || config.getCaCertificatePem().isEmpty()) {
					KLogger.WriteTextLog("CA certificate for OCSP Server " + config.getName() + " is empty. " +
						"Will populate when cert renewal process starts", KLogger.LOG_LEVEL_INFO);
					this.ready = false;
				} else {
					caCertificate = CertUtils.GetCertFromPem(config.getCaCertificatePem());
				}

				if (config.getSigningCertificatePem() == null || config.getSigningCertificatePem().isEmpty()) {
					KLogger.WriteTextLog("OCSP signing certificate for OCSP Server " + config.getName() + " is empty. " +
						"Will request when cert renewal process starts", KLogger.LOG_LEVEL_INFO);
					this.ready = false;
				} else {
					signingCertificate = CertUtils.GetCertFromPem(config.getSigningCertificatePem());
					// The responder ID is by name, built from the subject DN that CertUtils
					// extracts from the signing certificate; the chain also starts from that
					// certificate.
					setResponderId(new RespID(CertUtils.GetX500SubjectDn(signingCertificate, true)));
					certChain = CertUtils.GetChain(new X509Certificate[]{signingCertificate});
				}
			} catch (Exception e) {
				// Parse errors are only logged and clear the ready flag, so construction carries
				// on and the EzSign instance is still created.
				KLogger.WriteTextLog("There was an error parsing the OCSP responder certificates. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
				this.ready = false;
			}

			lastUpdateEpoch = config.getLastUpdateEpoch();

			//warn if next update is 0 seconds, as responses will already have expired when received
			//unless time skew is added
			if (config.getNextUpdatePeriodSeconds() == 0) {
				KLogger.WriteTextLog("Next Update is set to 0 seconds. This will mean responses will have expired when received by the caller " +
					"unless time skew is added", KLogger.LOG_LEVEL_WARN);
			}

			// Created outside the inner try, so a failure here reaches the outer catch and aborts
			// construction.
			ezSign = OcspSigner.CreateEzSignInstance(config, keyStore);

		}
		catch (Exception e) {
			// Every exception from the constructor is rewrapped here; only the original message
			// text is carried over.
			throw new Exception("There was an error creating the signing (EzSign) instance. " + e.getMessage());
		}
	}

	/**
	 * Get the certificate status from the local CA's revoked and issued certificate records.
	 *
	 * @param serialNumber
	 * @return
	 */
	private CertificateStatus getStatusFromLocalCa(BigInteger serialNumber) {
		// A revocation record for this CA id and serial always wins, whatever the not-issued
		// setting says.
		RevokedInfo revokedInfo = RevokedInternalCerts.GetRevokedInfo(config.getLocalCaId(), serialNumber);
		if (revokedInfo != null) {
			return new RevokedStatus(revokedInfo);
		}
		else {
			// returnForNotIssued, compared without case, decides the answer for serials this CA
			// never issued: "good" skips the issued lookup entirely, "unknown" returns unknown,
			// "revoked" returns revoked, and any other value falls through to good after the
			// lookup. A null setting throws here, and getRevocationStatus turns that into unknown.
			if (config.getReturnForNotIssued().compareToIgnoreCase("good") != 0) {
				if (IssuedCerts.WasIssued(config.getLocalCaId(), serialNumber) == false) {
					//means the cert was NOT issued by this CA so return based on the configuration for that
					//either unknown or revoked.
					if (config.getReturnForNotIssued().compareToIgnoreCase("unknown") == 0) {
						KLogger.WriteTextLog("Certificate is not revoked but was not issued from this CA. Returning unknown (as per the configuration)", KLogger.LOG_LEVEL_INFO);
						return new UnknownStatus();
					}
					else if(config.getReturnForNotIssued().compareToIgnoreCase("revoked") == 0){
						//means we configured not issued as revoked so return revoked rather than good status
						KLogger.WriteTextLog("Certificate is not revoked but was not issued from this CA. Returning revoked (as per the configuration)", KLogger.LOG_LEVEL_INFO);
						// A never-issued certificate has no real revocation date, so the current
						// time is used with the reason unspecified.
						return new RevokedStatus(new RevokedInfo(new ASN1GeneralizedTime(new Date()), CRLReason.lookup(CRLReason.unspecified)));
					}
				}
			}
			KLogger.WriteTextLog("Certificate is good", KLogger.LOG_LEVEL_INFO);
			return CertificateStatus.GOOD;
		}
	}

	/**
	 * Get the certificate status from the in-memory CRL, fetching it again from the source when it needs refreshing.
	 *
	 * @param serialNumber
	 * @return
	 */
	private CertificateStatus getStatusFromCrl(BigInteger serialNumber) throws Exception {

		//check to see if the current in-memory CRL has expired or has been cached for long enough to need to be
		//refreshed...
		if (crlHasExpired()) {
			// If the fetch throws, neither crl nor lastCrlFetchEpoch is updated, so the next
			// request tries the fetch again.
			if (config.getStatusSourceLocation() == StatusSourceLocation.CRLFILE) {
				crl = CrlUtils.getCrlFromFile(config.getCrlFilename(), caCertificate);
			}
			else if (config.getStatusSourceLocation() == StatusSourceLocation.CRLURL) {
				crl = CrlUtils.getCrlFromUrl(config.getCrlHttpUrl(), caCertificate);
			}
			//record the time that we fetched the CRL.
			lastCrlFetchEpoch = System.currentTimeMillis();
		}

		//get the cert status object - it might be good or revoked
		X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);

		//if the entry is null then it isn't in the CRL so it could have been issued by this CA but is not revoked
		// OR it was issued by another CA.
		if (entry == null) {
			// Absence from the CRL is reported as good; unlike the local CA path, there is no
			// check that this CA issued the serial.
			KLogger.WriteTextLog("Certificate is good", KLogger.LOG_LEVEL_INFO);
			return CertificateStatus.GOOD;
		}
		else {
			KLogger.WriteTextLog("Certificate is revoked", KLogger.LOG_LEVEL_INFO);
			// The JDK reason enum's ordinal is passed on as the reason code, and the reason is
			// left null when the CRL entry carries none.
			RevokedInfo info = new RevokedInfo(
				new ASN1GeneralizedTime(entry.getRevocationDate()),
				entry.getRevocationReason() == null ? null : CRLReason.lookup(entry.getRevocationReason().ordinal()));
			return new RevokedStatus(info);
		}
	}

	//-------------------PUBLIC --------------------------
	public CertificateStatus getRevocationStatus(BigInteger serialNumber) {
		CertificateStatus status;
		try {
			//0 = local CA, 1 = CRL file, 2 = CRL URL
			switch (config.getStatusSourceLocation()) {
				// DATABASE means the local CA records; any source value not listed gives unknown.
				case StatusSourceLocation.DATABASE:
					status = getStatusFromLocalCa(serialNumber);
					break;
				case StatusSourceLocation.CRLFILE:
				case StatusSourceLocation.CRLURL:
					status = getStatusFromCrl(serialNumber);
					break;
				default:
					status = new UnknownStatus();
			}
		}
		catch (Exception e) {
			// Any exception from either source, including a failed CRL fetch, is logged to both
			// logger outputs and becomes an unknown status instead of propagating.
			KLogger.Write("Unable to get certificate status due to an error. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			KLogger.WriteTextLog( "Returning 'Unknown' as there was an error whilst checking " +
				"the status of certificate: " + e.getMessage(),KLogger.LOG_LEVEL_ERROR);
			status = new UnknownStatus();
		}
		return status;
	}

	/**
	 * Checks for whether the in-memory CRL needs to be refreshed (fetched again from the source).
	 * True when:
	 * 1) If no CRL has yet been loaded (lastFetchEpoch == 0)
	 * 2) The CRL next update is in the past
	 * 3) The CRL was last fetched a long time ago (Refresh Rate setting for cache timeout)
	 *
	 * @return true if CRL needs refresh
	 */
	private boolean crlHasExpired() {

		String message = "CRL for OCSP server '" + config.getName() + "' has expired ";
		boolean returnVal = false;

		// Either a missing CRL or a zero fetch time forces a load before the other checks run.
		if (crl == null || lastCrlFetchEpoch == 0) {
			KLogger.WriteTextLog(message + "as no CRL has yet been loaded. Loading new CRL", KLogger.LOG_LEVEL_INFO);
			return true;
		}

		//if the next update time of the CRL has expired then get the next on from the source.
		if (crl.getNextUpdate().before(new Date())) {
			KLogger.WriteTextLog(message + "as the CRL next update is in the past", KLogger.LOG_LEVEL_INFO);
			returnVal = true;
		}

		//if the refresh period for fetching the CRL has passed then fetch the CRL
		else if (lastCrlFetchEpoch < System.currentTimeMillis() - (config.getStatusSourceRefreshSecs() * 1000)) {
			// Only reached while the CRL's nextUpdate is still ahead. Example: with a refresh
			// period of 300 seconds, a CRL fetched 301000 ms ago is older than now minus 300000 ms
			// and is reloaded.
			KLogger.WriteTextLog(message + "as the CRL is older than the refresh period. Last Fetch: " + lastCrlFetchEpoch +
				" Diff: " + (System.currentTimeMillis() - lastCrlFetchEpoch), KLogger.LOG_LEVEL_INFO);
			returnVal = true;
		}
		return returnVal;
	}

	public String getDefaultDn() {
		// With no configured DN, a config named "ocsp1" yields "CN=ocsp1".
		if (config.getSigningCertDn() == null || config.getSigningCertDn().isEmpty()) {
			return "CN=" + config.getName();
		}
		return config.getSigningCertDn();
	}

	public String getChannelName() {
		return EZSIGN_CHANNEL_NAME + config.getId();
	}

	public X509Certificate getSigningCertificate() {
		return signingCertificate;
	}

	public X509Certificate getCaCertificate() {
		return caCertificate;
	}

	//we check whether the provided CA is the creator of this certificate
	public boolean isIssuer(CertificateID certId) {
		try {
			if (config.getCaCertificatePem() != null) {
				//we need to generate cert id hashes, the server has the CA cert in PEM format...
				//builds the objects we need to compare with the request sent in
				X509Certificate caCert = CertUtils.GetCertFromPem(config.getCaCertificatePem());

				// matchesIssuer hashes this CA's name and public key with the request's hash
				// algorithm and compares the results with the hashes inside the CertificateID.
				return (certId.matchesIssuer(new X509CertificateHolder(caCert.getEncoded()), new BcDigestCalculatorProvider()));
			}
		}
		catch (Exception e) {
			KLogger.WriteTextLog("There was an error whilst checking the cert ID from the OCSP request " +
				"against the responders CA certificate. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
		}

		//no CA certificate or an error occurred, so we couldn't check it
		return false;
	}

	public OcspConfig getConfig() {
		return config;
	}

	public KEzSign getEzSign() {
		return ezSign;
	}

	public ContentSigner getSigner() throws Exception {
		if (contentSigner == null) {
			// initialise the new "dynamic" content signer
			String clearPrivKey = Crypto.DecryptPassword(config.getEzSignPrivateKeyData());
			KObject privKey = new KObject(clearPrivKey);
			return new EzSignOcspContentSigner(ezSign, privKey, config.getHashAlgorithm(), getChannelName());
		}
		return contentSigner;
	}

	public void UpdateServer(OcspConfig config) {

	}

	public void DeleteServer(String id) {

	}

	public long getLastUpdateEpoch() {
		return lastUpdateEpoch;
	}

	public void setLastUpdateEpoch(long lastUpdateEpoch) {
		this.lastUpdateEpoch = lastUpdateEpoch;
	}

	public X509CertificateHolder[] getCertChain() {
		return certChain;
	}

	public RespID getResponderId() {
		return responderId;
	}

	public void setResponderId(RespID responderId) {
		this.responderId = responderId;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}


}
