/*
 * Turns DER-encoded OCSP requests into DER-encoded OCSP responses. processRequest parses the
 * request and picks the responder from OcspServers using the first CertID. It then checks that the
 * responder is enabled, verifies the request signature when the config demands it, and pairs every
 * entry with a status. getValidResponse returns a cached encoding or builds and signs a
 * BasicOCSPResp with the thisUpdate/nextUpdate window and an optional nonce. Each refusal or
 * failure goes through getErrorResponse, which bumps an OcspStatistics counter and returns an
 * unsigned error response.
 */
package com.misario.pki.ocspresponder.service;

import com.misario.pki.ocspresponder.logs.KLogger;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.signers.EzSignOcspContentSigner;
import com.misario.pki.ocspresponder.utils.KConvert;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.springframework.stereotype.Service;

@Service
public class OcspResponderService {

    /**
     * Object identifier of the OCSP nonce extension, used both to read it from requests and to
     * write it into responses.
     */
    static final String NONCE_OID = "1.3.6.1.5.5.7.48.1.2";

    /**
     * Catches every exception and answers MALFORMED_REQUEST, including errors raised by status
     * lookups. It can return null only when getErrorResponse itself fails to encode.
     */
    public byte[] processRequest(byte[] ocspRequest) {
        try {
            OCSPReq request = new OCSPReq(ocspRequest);
            Req[] requests = request.getRequestList();

            // An empty request is refused before NumRequests is counted, so it shows only in the
            // malformed-request counter.
            if (requests == null || requests.length == 0) {
                KLogger.WriteTextLog("There was no certificate specified in the request from to respond on. Returning MALFORMED REQUEST.", KLogger.LOG_LEVEL_INFO);
                return getErrorResponse(OCSPRespBuilder.MALFORMED_REQUEST);
            }

            OcspStatistics.NumRequests.increment();

            // The responder is chosen from the first entry. A later entry for another issuer gets
            // unknown, as this responder holds no status for it.
            OcspServer ocspServer = OcspServers.GetServerForRequest(requests[0].getCertID());
            // Logs the serial in hex with the issuer key hash, so an unmatched CA can be told
            // apart in the logs.
            if (ocspServer == null) {
                CertificateID cid = requests[0].getCertID();
                String msg = "Serial Number: " + cid.getSerialNumber().toString(16) + ", Issuer Key Hash: " + KConvert.BytesToHexStr(cid.getIssuerKeyHash());
                KLogger.WriteTextLog("No OCSP server is configured to process requests for certificate with " + msg + ". Returning UNAUTHORIZED", KLogger.LOG_LEVEL_INFO);
                return getErrorResponse(OCSPRespBuilder.UNAUTHORIZED);
            }

            OcspConfig ocspServerConf = ocspServer.getConfig();

            // A disabled config still matches its CA's requests but refuses them, rather than
            // falling through to another server.
            if (!ocspServerConf.isEnabled()) {
                KLogger.WriteTextLog("The OCSP server configured to process requests for this CA is not enabled. Returning UNAUTHORIZED",KLogger.LOG_LEVEL_INFO);
                return getErrorResponse(OCSPRespBuilder.UNAUTHORIZED);
            }


            // The request is in a supported format and its for a CA we are configured to respond for, so verify the signature, if required
            if (ocspServerConf.isRequestsMustBeSigned()) {
                // Only checked when the config requires signed requests; unsigned requests are
                // otherwise accepted as they are.
                if (!verifyOcspSignature(request, ocspServer)) {
                    return getErrorResponse(OCSPRespBuilder.UNAUTHORIZED);
                }
            }


            // These lists are parallel: index i of certIdList pairs with index i of
            // certStatusList. getValidResponse relies on both having the same length and order.
            ArrayList<CertificateID> certIdList = new ArrayList<>();
            ArrayList<CertificateStatus> certStatusList = new ArrayList<>();
            for (Req r : requests) {
                BigInteger serialNumber = r.getCertID().getSerialNumber();
                KLogger.WriteTextLog("Checking certificate with serial number: " + serialNumber.toString(16) + " from Server: " + ocspServerConf.getName(),KLogger.LOG_LEVEL_INFO);
                certIdList.add(r.getCertID());
                // For example, with two entries where only the first names this server's CA, the
                // statuses become [lookup result, UnknownStatus].
                certStatusList.add(ocspServer.isIssuer(r.getCertID()) ? ocspServer.getRevocationStatus(serialNumber) : new UnknownStatus());
            }
            // The nonce is read whatever the config says; addNonce decides whether it reaches the
            // response.
            return getValidResponse(ocspServer, certIdList, certStatusList, getNonce(request));

        } catch (Exception e) {
            KLogger.WriteTextLog("There was an error processing an OCSP request. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            return getErrorResponse(OCSPRespBuilder.MALFORMED_REQUEST);
        }
    }



    /**
     * Order matters: the cache is checked first, the entries are added, the optional nonce is set,
     * and the response is signed last. Any exception after the cache check becomes INTERNAL_ERROR.
     */
    private byte[] getValidResponse(OcspServer ocspServer, ArrayList<CertificateID> certIdList, ArrayList<CertificateStatus> certStatusList, byte[] nonceBytes) {

        OcspConfig config = ocspServer.getConfig();

        // See if caching is on, and if it is, is a cached copy available for these certificates?
        // A request whose nonce is respected always gets a fresh response carrying it.
        byte[] response = null;
        // Example: with caching on, respectNonce false and a nonce sent, the cache is still
        // consulted and the nonce is dropped. With respectNonce true and a nonce present, the
        // cache is bypassed.
        if (config.isCacheResponses() && !(config.isRespectNonce() && nonceBytes != null)) {
            response = OcspCacheService.getCachedResponse(certIdList);
            if (response != null) {
                return response;
            }
        }

        BasicOCSPRespBuilder respBuilder = new BasicOCSPRespBuilder(ocspServer.getResponderId());

        for (int i = 0; i < certIdList.size(); i++) {
            // Every entry uses the same config window, but Instant.now is read again for each
            // entry.
            respBuilder.addResponse(certIdList.get(i), certStatusList.get(i), getThisUpdate(config), getNextUpdate(config));
        }

        try {
            // Add the nonce, if configured to respect it
            respBuilder = addNonce(config.isRespectNonce(), respBuilder, nonceBytes);

            // The signer is set up with this request's transaction ID so that its own log lines
            // match the request's.
            EzSignOcspContentSigner signer = (EzSignOcspContentSigner) ocspServer.getSigner();
            signer.setTransactionId(KLogger.GetTransactionId());
            X509CertificateHolder[] chain = ocspServer.getCertChain();

            // The producedAt time is the moment of building, separate from the per-entry
            // thisUpdate values.
            OCSPResp fullResp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, respBuilder.build(signer, chain, new Date()));

            // The signer reports failure through ok() rather than throwing, so the built response
            // is checked afterwards and discarded on failure.
            if (!signer.ok()) {
                throw new Exception("Failed to sign OCSP response. " + signer.getLastError());
            }
            return fullResp.getEncoded();

        } catch (Exception e) {
            KLogger.WriteTextLog("There was an error generating the OCSP response. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            return getErrorResponse(OCSPRespBuilder.INTERNAL_ERROR);
        }
    }




    /**
     * Tries each certificate attached to the request in turn. A certificate whose key does not
     * verify the signature is skipped. The first one that does verify decides the result: it must
     * be in date, issued by this server's CA certificate, and not revoked, or the method returns
     * false without trying the rest. No attached certificates means the loop never runs and the
     * result is false.
     */
    private boolean verifyOcspSignature(OCSPReq request, OcspServer ca) {

        if (!request.isSigned()) {
            KLogger.WriteTextLog("OCSP Server (" + ca.getConfig().getName() + ") is configured with 'signing required' but the request was not signed. Returning UNAUTHORIZED", KLogger.LOG_LEVEL_INFO);
            return false;
        }

        X509CertificateHolder[] potentialSigningCerts = request.getCerts();
        String caName = ca.getConfig().getName();

        for (X509CertificateHolder certHolder : potentialSigningCerts) {
            X509Certificate potentialSignerCert = null;
            try {
                potentialSignerCert = new JcaX509CertificateConverter().getCertificate(certHolder);

                // Ok, so verify the signature to ensure it was signed using the public key from this cert
                ContentVerifierProvider cvp = new JcaContentVerifierProviderBuilder().build(potentialSignerCert.getPublicKey());
                if (request.isSignatureValid(cvp)) {
                    // The signature verifies, but is this certificate still valid?
                    try {
                        potentialSignerCert.checkValidity();

                    } catch (CertificateExpiredException | CertificateNotYetValidException expiredEx) {
                        KLogger.WriteTextLog("OCSP Server (" + caName + ") is configured with 'signing required' but certificate (" + potentialSignerCert.getSubjectX500Principal().getName() + ") has expired (or is not yet valid). Returning UNAUTHORIZED",KLogger.LOG_LEVEL_INFO);
                        return false;
                    }

                    // The certificate is valid, so lastly, make sure it was signed by the same CA as us
                    try {
                        // verify throws when the certificate was not signed by the CA's public
                        // key, and that exception is turned into a refusal here.
                        potentialSignerCert.verify(ca.getCaCertificate().getPublicKey());
                    } catch (Exception e) {
                        KLogger.WriteTextLog("OCSP Server (" + caName + ") is configured with 'signing required' but the signing certificate (" + potentialSignerCert.getSubjectX500Principal().getName() + ") was not issued by the same CA. Returning UNAUTHORIZED",KLogger.LOG_LEVEL_INFO);
                        return false;
                    }

                    // The certificate verifies OK and is signed by the same CA as us, but has it been revoked?
                    if (isRevoked(ca, potentialSignerCert)) {
                        // Revocation is looked up in this responder's own status source, so only
                        // certificates from the same CA can be checked.
                        KLogger.WriteTextLog("OCSP Server (" + caName + ") is configured with 'signing required' but the signing certificate (" + potentialSignerCert.getSubjectX500Principal().getName() + ") has been revoked. Returning UNAUTHORIZED",KLogger.LOG_LEVEL_INFO);
                        return false;
                    }

                    // We have found a certificate that verified the signature, is still in date, signed by the same CA, and not revoked!
                    KLogger.WriteTextLog("OCSP Server (" + caName + ") is configured with 'signing required' and the signature is valid", KLogger.LOG_LEVEL_DEBUG);
                    return true;
                }


            } catch (CertificateException certEx) {
                // A certificate that cannot be converted is logged and skipped; the loop moves on
                // to the next one.
                KLogger.WriteTextLog("OCSP Server (" + caName + ") encountered a malformed certificate in the provided chain. Skipping cert. Error: " + certEx.getMessage(), KLogger.LOG_LEVEL_INFO);

            } catch (Exception signatureEx) {
                // Signature didn't verify - try next if there is one
                KLogger.WriteTextLog("OCSP Server (" + caName + ") error verifying signature with cert " + (potentialSignerCert != null ? potentialSignerCert.getSubjectX500Principal().getName() : "unknown") + ": " + signatureEx.getMessage(), KLogger.LOG_LEVEL_DEBUG);
            }
        } // end For each cert in the OCSP request

        KLogger.WriteTextLog("OCSP Server (" + caName + ") is configured with 'signing required' but none of the certificates provided in the request verified against the signature. Returning UNAUTHORIZED",KLogger.LOG_LEVEL_INFO);
        return false;

    }

    /**
     * Bouncy Castle represents GOOD as null, so this reference comparison is valid. Any non-null
     * status, whether revoked or unknown, counts as revoked.
     */
    private boolean isRevoked(OcspServer ocspServer, X509Certificate cert) {
        return CertificateStatus.GOOD != ocspServer.getRevocationStatus(cert.getSerialNumber());
    }

    /**
     * The counter is bumped before encoding; TRY_LATER and unlisted codes both count as errors.
     * The response has no body, so it is unsigned. Returns null if encoding fails.
     */
    public byte[] getErrorResponse(int status) {
        try {
            switch (status) {
                case OCSPRespBuilder.MALFORMED_REQUEST -> OcspStatistics.NumMalformedRequestResponses.increment();
                case OCSPRespBuilder.INTERNAL_ERROR -> OcspStatistics.NumErrorResponses.increment();
                case OCSPRespBuilder.TRY_LATER -> OcspStatistics.NumErrorResponses.increment();
                case OCSPRespBuilder.SIG_REQUIRED -> OcspStatistics.NumSignatureRequiredResponses.increment();
                case OCSPRespBuilder.UNAUTHORIZED -> OcspStatistics.NumUnauthorisedResponses.increment();
                default -> OcspStatistics.NumErrorResponses.increment();
            }

            return new OCSPRespBuilder().build(status, null).getEncoded();

        } catch (Exception ex) {
            KLogger.WriteTextLog("There was an error generating an error response.  Error: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
            return null;
        }
    }

    /**
     * Backdates thisUpdate by the configured skew; for example, a skew of 300 gives now minus 5
     * minutes.
     */
    private Date getThisUpdate(OcspConfig config) {
        Instant now = Instant.now();
        now = now.plusSeconds(-1L * (config.getTimeSkewSeconds()));
        return Date.from(now);
    }

    /**
     * Example: a period of 3600 and a skew of 300 put nextUpdate 3900 seconds after now.
     */
    private Date getNextUpdate(OcspConfig config) {
        Instant now = Instant.now();
        now = now.plusSeconds(config.getNextUpdatePeriodSeconds() + config.getTimeSkewSeconds());
        return Date.from(now);
    }


    /**
     * Builds a single non-critical nonce extension that wraps the request's bytes in an OCTET
     * STRING.
     */
    private Extensions getNonceExtension(byte[] nonceBytes) {
        // nonceBytes = the value we got from the OCSP request

        ArrayList<Extension> exts = new ArrayList<>();
        exts.add(new Extension(new ASN1ObjectIdentifier(NONCE_OID), false, new DEROctetString(nonceBytes)));

        return new Extensions(exts.toArray(new Extension[0]));
    }


    /**
     * Returns the octets of the extension's extnValue, or null when the request carries no nonce.
     */
    private byte[] getNonce(OCSPReq request) {
        Extension nonceExt = request.getExtension(new ASN1ObjectIdentifier(NONCE_OID));
        if (nonceExt == null) {
            return null;
        }

        ASN1OctetString nonce = nonceExt.getExtnValue();
        if (nonce == null) {
            return null;
        }

        return nonce.getOctets();
    }

    /**
     * Logs any nonce as hex, but sets the response extensions only when respectNonce is true. It
     * returns the same builder it was given.
     */
    private BasicOCSPRespBuilder addNonce(boolean respectNonce, BasicOCSPRespBuilder respBuilder, byte[] nonceBytes) {
        if (nonceBytes != null) {
            String nonceStr = KConvert.BytesToHexStr(nonceBytes);
            String msg = "Nonce value: " + nonceStr + " was sent in the request";
            if (!respectNonce) {
                msg += " but CA is not configured to respect NONCE values. NONCE will not be returned";

            } else {
                msg += " and CA configured to respect Nonce. Value added to response";
                Extensions exts = getNonceExtension(nonceBytes);
                if (exts != null) {
                    respBuilder.setResponseExtensions(exts);
                } else {
                    KLogger.WriteTextLog("Failed to add NONCE to response as the extension was empty", KLogger.LOG_LEVEL_ERROR);
                }
            }

            KLogger.WriteTextLog(msg, KLogger.LOG_LEVEL_INFO);
        }

        return respBuilder;
    }

}
