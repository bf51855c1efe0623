/*
 * Keeps the certificates trusted for each SCEP instance (keyed by scepId) and decides whether a
 * presented PEM certificate is trusted. addTrustedCert parses the PEM and stores the subject DN, a
 * CA flag, the Base64 subject key identifier and a Base64 SHA-256 fingerprint of the DER encoding.
 * validateTrustedCert recomputes that fingerprint for a direct match. Failing that, it uses a
 * stored CA entry whose DN equals the issuer and checks the key identifier, the signature and the
 * validity period. Reads and lists expose only id, PEM and DN.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.scep.ScepTrustedCert;
import com.misario.pki.certman.model.scep.api.ScepTrustedCertApi;
import com.misario.pki.certman.repositories.ScepTrustedCertRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.KLogger;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ScepTrustedCertService {


    private final ScepTrustedCertRepository scepTrustedCertRepository;

    public ScepTrustedCertService(ScepTrustedCertRepository scepTrustedCertRepository) {
        this.scepTrustedCertRepository = scepTrustedCertRepository;
    }


    public List<ScepTrustedCertApi> getAllTrustedCerts(String scepId) {
        return this.scepTrustedCertRepository.findByScepId(scepId).stream()
                .map(this::populateToApi)
                .toList();
    }


    /**
     * An unknown id gives 422 rather than 404, the same status getAllTrustedCerts never raises
     * because an unknown scepId just yields an empty list.
     */
    public ScepTrustedCertApi getTrustedCert(String id) {
        return this.scepTrustedCertRepository.findById(id)
                .map(this::populateToApi)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no SCEP trusted certificate with ID " + id));
    }


    /**
     * A null or blank PEM gives 400 and an unparsable one gives 422. The PEM text is stored
     * exactly as submitted, while the DN, CA flag and key identifier come from the parsed
     * certificate.
     */
    public ScepTrustedCertApi addTrustedCert(String scepId, ScepTrustedCertApi scepTrustedCertApi) {

        // Check entry is valid
        if (scepTrustedCertApi.getCertificate() == null || scepTrustedCertApi.getCertificate().isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "SCEP trusted certificate cannot be blank");
        }

        ScepTrustedCert trustedCert = new ScepTrustedCert();
        trustedCert.setScepId(scepId);
        trustedCert.setCertificate(scepTrustedCertApi.getCertificate());

        // Declared outside the try so the fingerprint step can reuse the parsed holder. The catch
        // always throws, so cert is assigned whenever the code reaches the hashing step.
        X509CertificateHolder cert;
        try {
            cert = CertUtils.GetBcCertHolderFromPem(scepTrustedCertApi.getCertificate());
            trustedCert.setCertificateDn(cert.getSubject().toString());
            // The fromExtensions calls give null when the extension is absent: a certificate
            // without BasicConstraints is no CA and one without SubjectKeyIdentifier has no key
            // identifier.
            BasicConstraints basicConstraints = BasicConstraints.fromExtensions(cert.getExtensions());
            trustedCert.setCa(basicConstraints != null && basicConstraints.isCA());
            SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.fromExtensions(cert.getExtensions());
            // This Base64 string is what validateTrustedCert compares with an incoming
            // AuthorityKeyIdentifier. If a CA entry is stored with null here, every incoming
            // certificate that carries that extension is rejected, because equals against null is
            // false.
            trustedCert.setKeyIdentifier(subjectKeyIdentifier == null ? null : Base64.getEncoder().encodeToString(subjectKeyIdentifier.getKeyIdentifier()));
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to parse certificate", e);
        }

        // Hash trusted certificate
        try {
            // Fingerprint is the SHA-256 of the certificate's DER encoding, Base64 encoded, as
            // validateTrustedCert computes it.
            trustedCert.setFingerprint(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
        } catch (Exception ex) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Error hashing SCEP trusted certificate", ex);
        }

        return this.populateToApi(this.scepTrustedCertRepository.save(trustedCert));
    }

    public void deleteTrustedCert(String id) {
        this.scepTrustedCertRepository.deleteById(id);
    }

    public void deleteAllTrustedCertsByScepId(String scepId) {
        this.scepTrustedCertRepository.deleteAllByScepId(scepId);
    }


    /**
     * Accepts the certificate if its fingerprint is stored for this scepId, or if it is within its
     * validity period and was signed by a CA certificate stored for this scepId whose DN equals its
     * issuer. Unparsable input gives 422 and every other rejection gives 404.
     */
    public void validateTrustedCert(String scepId, ScepTrustedCertApi scepTrustedCertApi) {
        // The fingerprint match is byte-exact: a reissued certificate with the same subject misses
        // and falls through to the issuer path.
        X509CertificateHolder cert;
        String fingerprint;

        // Parse incoming certificate
        try {
            cert = CertUtils.GetBcCertHolderFromPem(scepTrustedCertApi.getCertificate());
            fingerprint = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        } catch (Exception e) {
            KLogger.WriteTextLog("Unable to parse or compute fingerprint of incoming SCEP trusted certificate: " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to parse certificate", e);
        }

        // Check trusted certificate matches
        if (scepTrustedCertRepository.existsByScepIdAndFingerprint(scepId, fingerprint)) {
            return;
        }

        // If not found by fingerprint, find a trusted CA certificate matching the issuer and verify against it
        ScepTrustedCert trustedCert = scepTrustedCertRepository.findByScepIdAndCertificateDnAndIsCaIsTrue(scepId, cert.getIssuer().toString())
                .orElseThrow(() -> {
                    KLogger.WriteTextLog("Unable to find SCEP trusted certificate with DN: " + cert.getIssuer().toString(), KLogger.LOG_LEVEL_DEBUG);
                    return new ResponseStatusException(HttpStatus.NOT_FOUND, "No SCEP trusted certificate found with the provided fingerprint or matching certificate issuer");
                });

        // Without this extension the key identifier check is skipped, so the DN match alone picks
        // the CA that verifies the signature.
        AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.fromExtensions(cert.getExtensions());

        if (authorityKeyIdentifier != null) {
            // For example, the incoming AKI bytes are Base64 encoded and must equal the CA's
            // stored SKI string exactly. Any difference gives the same 404 as a missing issuer.
            String keyIdentifier = Base64.getEncoder().encodeToString(authorityKeyIdentifier.getKeyIdentifier());
            if (!keyIdentifier.equals(trustedCert.getKeyIdentifier())) {
                KLogger.WriteTextLog("Unable to find SCEP trusted certificate with key identifier: " + keyIdentifier, KLogger.LOG_LEVEL_DEBUG);
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No SCEP trusted certificate found with the provided fingerprint or matching certificate issuer");
            }
        }

        ContentVerifierProvider verifier;
        try {
            // The stored PEM is parsed again on each validation. If it no longer parses, or no
            // verifier can be built, the result is 422, the same status as for a bad incoming
            // certificate.
            verifier = new JcaContentVerifierProviderBuilder().build(CertUtils.GetBcCertHolderFromPem(trustedCert.getCertificate()));
        } catch (Exception e) {
            KLogger.WriteTextLog("Unable to parse stored SCEP trusted certificate or create verifier: " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to parse certificate", e);
        }

        try {
            // The signature is checked first and the validity window second, against the current
            // time. A CertException from the signature check is swallowed and ends in the 404
            // below, like any other failed check.
            if (cert.isSignatureValid(verifier) && cert.isValidOn(new Date())) {
                return;
            }
        } catch (CertException ignored) { }

        // Throw error if unable to find
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No SCEP trusted certificate found with the provided fingerprint or matching certificate issuer");
    }


    /**
     * The fingerprint, CA flag and key identifier are stored but never returned to callers.
     */
    private ScepTrustedCertApi populateToApi(ScepTrustedCert trustedCert) {
        ScepTrustedCertApi api = new ScepTrustedCertApi();
        api.setId(trustedCert.getId());
        api.setCertificate(trustedCert.getCertificate());
        api.setCertificateDn(trustedCert.getCertificateDn());
        return api;
    }

}
