/*
 * Issues X.509 certificates from local CAs whose configs are kept in repositories. requestCert
 * checks a PEM CSR and builds extensions from the issuer's certificate profile and policies. It
 * then hands them to issue, which applies the CA's state checks, adds key identifiers, CRL and AIA
 * URLs, signs, and records the serial number. createCaKeyAndCertificate makes a new CA's key pair
 * in memory or through EzSign, then either self-signs it or has another local CA issue it through
 * the same issue path. Revocations are stored as rows keyed by CA and normalised hex serial;
 * generateCrl later reads a CA's rows into a signed CRL and saves its number and time back on the
 * config. Signing goes through getSigner, or the matching branch when a CA is created, which picks
 * a PKCS#12 key for SOFTWARE stores and an EzSign channel otherwise.
 */
package com.misario.pki.certman.service.ca;

import com.misario.ca.KCaConfig;
import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KMldsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.signers.EzSignContentSigner;
import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;
import com.misario.pki.certman.model.ca.local.IssuedSerialNumbers;
import com.misario.pki.certman.model.ca.local.LastSerialNumbers;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.local.RevokedCert;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.repositories.IssuedSerialNumsRepository;
import com.misario.pki.certman.repositories.KeyStoreRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.repositories.RevokedCertsRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.Convert;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * The local CA engine: makes the key and certificate of a new local CA, issues from a
 * LocalCaConfig, records revocations and builds CRLs. The CA key lives in the token of the CA's
 * key store: for SOFTWARE a PKCS#12 (p12B64Data) protected by the key store's password, for the
 * other types an EzSign key (ezSignPrivateKeyData) in the HSM or cloud key service.
 */
@Service
public class LocalCertificateService {

    /**
     * Only used to check the CSR's self-signature; the signers and converters below set no
     * provider.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * One day in milliseconds. Because this is a long, an int day count times it is computed in
     * long: 365 days is 31,536,000,000 ms, which is past the int range.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Channel name used when EzSign makes the key, when it signs, and as the channel's name
     * property in openEzSign.
     */
    private static final String EZSIGN_CHANNEL = "LOCALCA";

    /**
     * Maps the key usage names a certificate profile may list to their KeyUsage bits; keyUsage ORs
     * these and rejects any other name.
     */
    private static final Map<String, Integer> KEY_USAGES = Map.of(
            "digitalSignature", KeyUsage.digitalSignature, "nonRepudiation", KeyUsage.nonRepudiation,
            "keyEncipherment", KeyUsage.keyEncipherment, "dataEncipherment", KeyUsage.dataEncipherment,
            "keyAgreement", KeyUsage.keyAgreement, "keyCertSign", KeyUsage.keyCertSign, "cRLSign", KeyUsage.cRLSign,
            "encipherOnly", KeyUsage.encipherOnly, "decipherOnly", KeyUsage.decipherOnly);

    /**
     * Short names for extended key usages; a profile entry not found here is read as a dotted OID
     * instead.
     */
    private static final Map<String, KeyPurposeId> EKUS = Map.of(
            "serverAuth", KeyPurposeId.id_kp_serverAuth, "clientAuth", KeyPurposeId.id_kp_clientAuth,
            "codeSigning", KeyPurposeId.id_kp_codeSigning, "emailProtection", KeyPurposeId.id_kp_emailProtection,
            "timeStamping", KeyPurposeId.id_kp_timeStamping, "OCSPSigning", KeyPurposeId.id_kp_OCSPSigning);

    @Autowired private LocalCaConfigRepository configRepository;
    @Autowired private LocalCaProfilesRepository profilesRepository;
    @Autowired private KeyStoreRepository keyStoreRepository;
    @Autowired private IssuedSerialNumsRepository issuedSerialNumsRepository;
    @Autowired private RevokedCertsRepository revokedCertsRepository;
    /**
     * Used only for the atomic counter behind sequential serial numbers.
     */
    @Autowired private MongoTemplate mongoTemplate;

    /**
     * Signs the CSR with the local CA of the issuer, under the issuer's certificate profile.
     * @return the certificate as PEM
     */
    public String requestCert(LocalCa ca, String csr, boolean reverseCsrDn) {
        // Both look-ups sit outside the try, so a missing config or profile throws its own 422
        // rather than the wrapped message.
        LocalCaConfig config = getConfig(ca.getLocalCaConfigId());
        LocalCaCertProfile profile = profilesRepository.findById(ca.getCertProfileId())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no certificate profile with ID " + ca.getCertProfileId()));
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(CertUtils.GetCsrDataFromPem(csr));
            // Proves the requester holds the private key for the public key being certified; a
            // forged or corrupted CSR stops here.
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo()))) {
                throw new Exception("The signature of the CSR does not verify");
            }

            X500Name subject = request.getSubject();
            if (reverseCsrDn) {
                // When asked, the RDN order of the CSR subject is flipped before it goes into the
                // certificate; the public key is untouched.
                subject = CertUtils.ReverseDn(subject);
            }

            ExtensionsGenerator extensions = new ExtensionsGenerator();
            // Always an end-entity certificate, with cA false whatever the CSR asks for.
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            if (profile.getKeyUsages() != null && profile.getKeyUsages().length > 0) {
                // An unknown key usage name throws here and comes back as a 422 from the catch
                // below.
                extensions.addExtension(Extension.keyUsage, true, keyUsage(profile.getKeyUsages()));
            }
            if (profile.getExtendedKeyUsages() != null && profile.getExtendedKeyUsages().length > 0) {
                List<KeyPurposeId> ekus = new ArrayList<>();
                for (String eku : profile.getExtendedKeyUsages()) {
                    ekus.add(EKUS.containsKey(eku) ? EKUS.get(eku) : KeyPurposeId.getInstance(new ASN1ObjectIdentifier(eku)));
                }
                extensions.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(ekus.toArray(new KeyPurposeId[0])));
            }
            // The subject alternative names requested in the CSR
            for (org.bouncycastle.asn1.pkcs.Attribute attr : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                // Only the subject alternative name is copied from the extension request; any
                // other requested extension is not carried over.
                Extension san = Extensions.getInstance(attr.getAttrValues().getObjectAt(0)).getExtension(Extension.subjectAlternativeName);
                if (san != null) {
                    // RFC 5280: critical when the subject is empty, as ACME clients send it
                    extensions.addExtension(Extension.subjectAlternativeName, subject.getRDNs().length == 0, san.getParsedValue());
                }
            }
            // Policies come from the CA config, not from the profile.
            addPolicies(extensions, config.getPolicies());

            // issue runs the CA state checks and adds the key identifiers, CRL and AIA extensions
            // on top of these.
            X509Certificate cert = issue(config, subject, request.getSubjectPublicKeyInfo(), profile.getLifetimeInDays(), extensions);
            KLogger.Write("Local CA '" + config.getName() + "' issued the certificate with Subject: [" + CertUtils.GetSubjectDn(cert) + "] and Serial Number: " + CertUtils.GetSerialNumberAsHex(cert), KLogger.LOG_LEVEL_INFO);
            return CertUtils.GetAsPem(cert);
        }
        catch (ResponseStatusException e) {
            // Keeps the status and message of errors already meant for the client, such as an
            // offline CA.
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as bad PEM, a bad OID or a signing error, becomes a 422
            // naming the CA.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Local CA '" + config.getName() + "' could not issue the certificate. " + e.getMessage());
        }
    }

    /**
     * Makes the key of a new local CA in the token of its key store and its certificate:
     * self-signed for a root, else issued by the local CA that issuerId names. Fills in the key
     * data, the certificate, its validity and the subject and issuer DNs as the certificate holds
     * them. The config is not saved here.
     */
    public void createCaKeyAndCertificate(LocalCaConfig config) {
        try {
            KeyStoreEntry keyStore = getKeyStore(config);
            // No certificate yet: the CA waits for one while its key is made
            config.setAwaitingCertFromCsr(true);
            // The KCaConfig view of config plus its key store supplies the store type, password
            // and token settings used below.
            KCaConfig caConfig = config.getCaConfig(keyStore);
            KAlgDetails alg = config.getAlgorithm();
            // SOFTWARE keeps the key in memory and later in a PKCS#12; every other type makes and
            // keeps the key in the token through EzSign.
            boolean software = caConfig.getKeyStoreType().equalsIgnoreCase("SOFTWARE");

            // The DN is typed most specific RDN first; the encoding holds it last
            X500Name subject = CertUtils.ReverseDn(new X500Name(config.getSubjectDn()));

            PublicKey caPublicKey;
            PrivateKey softwareKey = null;
            KEzSign ezSign = null;
            if (software) {
                KeyPair keyPair = alg.getKeyPairGenerator().generateKeyPair();
                caPublicKey = keyPair.getPublic();
                softwareKey = keyPair.getPrivate();
            }
            else {
                ezSign = openEzSign(config, caConfig);
                EzKeyPairAndCsr keyAndCsr = ezSign.generateKeyPairAndCsr(EZSIGN_CHANNEL, subject.toString(), null);
                caPublicKey = keyAndCsr.getEzKeyPair().getKeyPair().getPublic();
                // The private key's data is kept on the config, so the root signing below and
                // getSigner later point EzSign at the same token key.
                config.setEzSignPrivateKeyData(keyAndCsr.getEzKeyPair().getKeyPair().getPrivate().getFileContents());
                config.setB64CsrData(keyAndCsr.getB64CsrData());
            }
            SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfo.getInstance(caPublicKey.getEncoded());

            ExtensionsGenerator extensions = new ExtensionsGenerator();
            // A non-negative pathLength caps the CAs allowed below this one, e.g. 0 lets it issue
            // only end-entity certificates; a negative value gives a CA with no length limit.
            extensions.addExtension(Extension.basicConstraints, true, config.getPathLength() >= 0 ? new BasicConstraints(config.getPathLength()) : new BasicConstraints(true));
            // The same fixed usages go on every CA made here, whatever its profile.
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            addPolicies(extensions, config.getPolicies());

            X509Certificate caCert;
            List<X509Certificate> chain = new ArrayList<>();
            if (config.isRootCa()) {
                Date notBefore = new Date();
                // A root is its own issuer: the subject fills both names, the serial is random,
                // and validity starts now and runs lifetimeInDays days.
                X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subject, randomSerialNumber(), notBefore,
                        new Date(notBefore.getTime() + config.getLifetimeInDays() * DAY_MS), subject, publicKey);
                JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
                // Only a subject key identifier is added; the self-signed certificate gets no
                // authority key identifier here.
                builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
                addExtensions(builder, extensions);
                // Signs with the in-memory key, or with the token key just made through the same
                // channel name.
                ContentSigner signer = software ? new JcaContentSignerBuilder(alg.getSignatureAlgorithm()).build(softwareKey)
                        : new EzSignContentSigner(ezSign, EZSIGN_CHANNEL, new KObject(config.getEzSignPrivateKeyData()), hashAlgorithm(config));
                caCert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
                chain.add(caCert);
            }
            else {
                if (DataUtils.StrIsEmpty(config.getIssuerId())) {
                    throw new Exception("issuerId must name the local CA that signs a subordinate CA");
                }
                LocalCaConfig issuer = getConfig(config.getIssuerId());
                // The issuer goes through the same checks as any issuance, so an offline, revoked
                // or unfinished issuer refuses, and the new serial is recorded under the issuer.
                caCert = issue(issuer, subject, publicKey, config.getLifetimeInDays(), extensions);
                chain.add(caCert);
                // The chain holds the new certificate first and its issuer's certificate second,
                // as the PKCS#12 key entry takes the key's own certificate first.
                chain.add(CertUtils.GetCertFromPem(issuer.getCaCetificatePem()));
            }

            if (software) {
                KeyStore p12 = KeyStore.getInstance("PKCS12");
                p12.load(null, null);
                // Key and chain are stored under the friendly name with the key store's password,
                // the same password getSigner uses to read the key back.
                p12.setKeyEntry(config.getFriendlyName(), softwareKey, caConfig.getKeyStorePassword().toCharArray(), chain.toArray(new X509Certificate[0]));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                p12.store(out, caConfig.getKeyStorePassword().toCharArray());
                config.setP12B64Data(Convert.ToBase64String(out.toByteArray()));
            }

            config.setCaCetificatePem(CertUtils.GetAsPem(caCert));
            // Cleared only after every step succeeded; an exception leaves it true on the object.
            config.setAwaitingCertFromCsr(false);
            // The DNs are re-read from the certificate so they match its encoding rather than the
            // typed form.
            config.setSubjectDn(CertUtils.GetSubjectDn(caCert));
            config.setIssuerDn(CertUtils.GetIssuerDn(caCert));
            config.setValidFrom(LocalDateTime.ofInstant(caCert.getNotBefore().toInstant(), ZoneId.systemDefault()));
            config.setValidTo(LocalDateTime.ofInstant(caCert.getNotAfter().toInstant(), ZoneId.systemDefault()));
        }
        catch (ResponseStatusException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to create the local CA '" + config.getName() + "'. " + e.getMessage());
        }
    }

    public void revokeCert(String localCaConfigId, String serialNumber, String reason, String revokedByUserId, String certId) {
        // The revocation time defaults to now.
        revokeCert(localCaConfigId, serialNumber, reason, revokedByUserId, new Date(), certId);
    }

    /**
     * Records the revocation for the OCSP responder and the CRLs of the CA.
     */
    public void revokeCert(String localCaConfigId, String serialNumber, String reason, String revokedByUserId, Date revocationTime, String certId) {
        LocalCaConfig config = getConfig(localCaConfigId);
        String serial;
        try {
            // Normalises to lowercase hex without leading zeros, e.g. " 00AB" becomes "ab", so the
            // duplicate check and the CRL match however the caller wrote it; a "0x" prefix is not
            // accepted.
            serial = new BigInteger(serialNumber.trim(), 16).toString(16);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The serial number " + serialNumber + " is not a hex number");
        }

        // A certificate imported again as revoked is listed once
        if (revokedCertsRepository.existsByLocalCaConfigIdAndSerialNumber(localCaConfigId, serial)) {
            KLogger.Write("Local CA '" + config.getName() + "' already lists the certificate with Serial Number: " + serial + " as revoked", KLogger.LOG_LEVEL_INFO);
            return;
        }

        RevokedCert revoked = new RevokedCert();
        revoked.setLocalCaConfigId(localCaConfigId);
        revoked.setSerialNumber(serial);
        revoked.setReasonString(reason);
        // Both the given text and its numeric code are kept; the code is what goes into the CRL
        // entry.
        revoked.setReason(CertUtils.RevocationReasonIdFromString(reason));
        revoked.setDateRevoked(revocationTime);
        revoked.setRevokedByUserId(revokedByUserId);
        revoked.setCertId(certId);
        // Only stored here; the CA's CRL includes it at its next generation.
        revokedCertsRepository.insert(revoked);
        KLogger.Write("Local CA '" + config.getName() + "' revoked the certificate with Serial Number: " + serial, KLogger.LOG_LEVEL_INFO);
    }

    /**
     * Builds a CRL for each local CA that generates CRLs, when crlGenerationMinutes have passed
     * since its last one, or always when forced.
     */
    public void generateCrls(boolean force) {
        for (LocalCaConfig config : configRepository.findAll()) {
            // CAs without CRLs, and CAs still without a certificate to sign with, are skipped.
            if (!config.getGenerateCrl() || config.getAwaitingCertFromCsr()) {
                continue;
            }
            Date now = new Date();
            Date last = config.getLastCrlGenerationTime();
            // Example: a last CRL at 10:00 with crlGenerationMinutes 60 skips a run at 10:30 and
            // is rebuilt at 11:00; a CA that never made one is always built.
            if (!force && last != null && now.getTime() < last.getTime() + config.getCrlGenerationMinutes() * 60000L) {
                continue;
            }
            try {
                // A failure is logged and the loop moves to the next CA, so one broken CA does not
                // stop the others.
                generateCrl(config, now);
            } catch (Exception e) {
                KLogger.Write("Unable to generate the CRL for local CA '" + config.getName() + "'. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            }
        }
    }

    private void generateCrl(LocalCaConfig config, Date now) throws Exception {
        KCaConfig caConfig = config.getCaConfig(getKeyStore(config));
        X509Certificate caCert = caConfig.getCaCertificate();

        // The issuer name is taken from the encoded CA subject so it matches the issued
        // certificates' issuer byte for byte.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), now);
        // Example: crlLifetimeMinutes 1440 puts nextUpdate one day after thisUpdate.
        builder.setNextUpdate(new Date(now.getTime() + config.getCrlLifetimeMinutes() * 60000L));
        for (RevokedCert revoked : revokedCertsRepository.findByLocalCaConfigId(config.getId())) {
            // The hex serial stored by revokeCert is parsed back with the same radix.
            builder.addCRLEntry(new BigInteger(revoked.getSerialNumber(), 16), revoked.getDateRevoked(), revoked.getReason());
        }
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(caCert.getPublicKey().getEncoded())));
        // The CRL carries the current lastCrlNumber; the config is advanced only after the CRL is
        // built and written, so a failed run reuses the number.
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(config.getLastCrlNumber())));
        X509CRLHolder crl = builder.build(getSigner(config, caConfig));

        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(crl);
        }
        if (!DataUtils.StrIsEmpty(config.getCrlFilename())) {
            // The file gets the DER bytes, while the config keeps the PEM form.
            Files.write(Paths.get(config.getCrlFilename()), crl.getEncoded());
        }

        config.setLastCrlDataPem(pem.toString());
        config.setLastCrlGenerationTime(now);
        config.setLastCrlNumber(config.getLastCrlNumber() + 1);
        configRepository.save(config);
        // Subtracting one reports the number that went into this CRL.
        KLogger.Write("Local CA '" + config.getName() + "' generated CRL number " + (config.getLastCrlNumber() - 1), KLogger.LOG_LEVEL_DEBUG);
    }

    /**
     * Signs a certificate with the CA of the config, after refusing when the CA is offline,
     * revoked or still without its certificate. The CA's CRL distribution points and authority
     * information access go in; the serial number is recorded as issued by the CA.
     */
    private X509Certificate issue(LocalCaConfig config, X500Name subject, SubjectPublicKeyInfo publicKey, int lifetimeInDays, ExtensionsGenerator extensions) throws Exception {
        // A null online or revoked flag does not block issuing; only an explicit value does.
        if (Boolean.FALSE.equals(config.getOnline())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Local CA '" + config.getName() + "' is offline");
        }
        if (Boolean.TRUE.equals(config.getRevoked())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Local CA '" + config.getName() + "' is revoked");
        }
        if (config.getAwaitingCertFromCsr()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Local CA '" + config.getName() + "' is still waiting for its certificate");
        }

        KCaConfig caConfig = config.getCaConfig(getKeyStore(config));
        X509Certificate caCert = caConfig.getCaCertificate();

        // Taken before signing, so a sequential number is used up even if signing later fails.
        BigInteger serial = nextSerialNumber(config);
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + lifetimeInDays * DAY_MS);
        // Example: a 365-day request under a CA that expires in 100 days gets the CA's notAfter,
        // so the certificate never outlives its issuer.
        if (notAfter.after(caCert.getNotAfter())) {
            notAfter = caCert.getNotAfter();
        }

        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                serial, notBefore, notAfter, subject, publicKey);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(caCert.getPublicKey().getEncoded())));

        String[] cdps = caConfig.getCrlDistributionPoints();
        if (cdps != null && cdps.length > 0) {
            DistributionPoint[] points = new DistributionPoint[cdps.length];
            for (int i = 0; i < cdps.length; i++) {
                // Each URL becomes its own distribution point, with no reasons and no CRL issuer.
                points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, cdps[i]))), null, null);
            }
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        }

        List<AccessDescription> aias = new ArrayList<>();
        for (String url : caConfig.getOcspAuthorityInformationAccess() == null ? new String[0] : caConfig.getOcspAuthorityInformationAccess()) {
            aias.add(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url)));
        }
        for (String url : caConfig.getIssuerAuthorityInformationAccess() == null ? new String[0] : caConfig.getIssuerAuthorityInformationAccess()) {
            aias.add(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, url)));
        }
        if (!aias.isEmpty()) {
            // OCSP entries come before caIssuers entries; the extension is left out when neither
            // list has a URL.
            builder.addExtension(Extension.authorityInfoAccess, false, AuthorityInformationAccess.getInstance(new DERSequence(aias.toArray(new AccessDescription[0]))));
        }
        addExtensions(builder, extensions);

        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(getSigner(config, caConfig)));

        IssuedSerialNumbers issued = new IssuedSerialNumbers();
        issued.setLocalCaConfigId(config.getId());
        issued.setSerialNumber(serial);
        // This record is what the random serial loop checks for reuse against this CA.
        issuedSerialNumsRepository.insert(issued);
        return cert;
    }

    /**
     * Sequential: firstSerialNumber (1 when unset), then one more for each certificate. Else a
     * random 127 bit number the CA has not issued before.
     */
    private BigInteger nextSerialNumber(LocalCaConfig config) {
        if (DataUtils.FalseIfNull(config.getSequentialSerialNumbers())) {
            // One atomic increment-and-read per CA, with the counter document created on first
            // use, so two issuances never read the same count.
            LastSerialNumbers last = mongoTemplate.findAndModify(Query.query(Criteria.where("localCaConfigId").is(config.getId())),
                    new Update().inc("lastSerialNumberIncrement", 1), FindAndModifyOptions.options().returnNew(true).upsert(true), LastSerialNumbers.class);
            BigInteger first = config.getFirstSerialNumber() != null ? config.getFirstSerialNumber() : BigInteger.ONE;
            // The counter reads 1 after the first upsert, so the first certificate gets
            // firstSerialNumber itself; e.g. a first of 1000 gives 1000, 1001, 1002.
            return first.add(BigInteger.valueOf(last.getLastSerialNumberIncrement() - 1));
        }
        BigInteger serial;
        do {
            // Draws again while the number is already recorded for this CA.
            serial = randomSerialNumber();
        } while (issuedSerialNumsRepository.existsByLocalCaConfigIdAndSerialNumber(config.getId(), serial));
        return serial;
    }

    private static BigInteger randomSerialNumber() {
        BigInteger serial;
        do {
            // 127 bits gives a non-negative value that fits in 16 bytes; zero is drawn again so
            // the serial is always positive.
            serial = new BigInteger(127, RANDOM);
        } while (serial.signum() == 0);
        return serial;
    }

    private ContentSigner getSigner(LocalCaConfig config, KCaConfig caConfig) throws Exception {
        if (caConfig.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
            // The CA key is read back from the stored PKCS#12 with the key store password on every
            // call.
            PrivateKey key = CertUtils.GetPrivateKeyFromP12(caConfig.getP12B64Data(), caConfig.getKeyStorePassword());
            return new JcaContentSignerBuilder(caConfig.getAlgorithm().getSignatureAlgorithm()).build(key);
        }
        // The EzSign path opens a new channel for each call and points it at the key data stored
        // on the config.
        return new EzSignContentSigner(openEzSign(config, caConfig), EZSIGN_CHANNEL, new KObject(caConfig.getEzSignPrivateKeyData()), hashAlgorithm(config));
    }

    /** ML-DSA signs without a separate hash; EzSign still takes a hash name. */
    private static String hashAlgorithm(LocalCaConfig config) {
        return config.getAlgorithm() instanceof KMldsaAlg ? "SHA-512" : config.getHashAlgorithm();
    }

    /**
     * One EzSign channel on the token of the CA's key store, making keys of the CA's algorithm.
     */
    private static KEzSign openEzSign(LocalCaConfig config, KCaConfig caConfig) throws Exception {
        KAlgDetails alg = caConfig.getAlgorithm();
        // A fresh random key on each call encrypts the token password, and the same key is handed
        // to KEzSign with the encrypted value.
        String passwordKey = UUID.randomUUID().toString();
        Properties props = new Properties();
        setProperty(props, "name", EZSIGN_CHANNEL);
        setProperty(props, "tokenType", caConfig.getKeyStoreType().toUpperCase());
        setProperty(props, "token.password", new KEncrypt(passwordKey).encryptData(caConfig.getKeyStorePassword()));
        // RSA, the ML-DSA key algorithm name, or EC; the RSA-only and ECDSA-only settings below
        // come out null for other algorithms and are skipped.
        setProperty(props, "signature.algorithm", alg instanceof KRsaAlg ? "RSA" : alg instanceof KMldsaAlg ? alg.getKeyAlgorithm() : KAlgDetails.EC);
        setProperty(props, "signature.keySize", alg instanceof KRsaAlg rsa ? String.valueOf(rsa.getKeySize()) : null);
        setProperty(props, "signature.ecc.curve", alg instanceof KEcdsaAlg ec ? ec.getCurveName() : null);
        setProperty(props, "signature.hash", hashAlgorithm(config));
        setProperty(props, "token.pkcs11.library", caConfig.getPkcs11Library());
        setProperty(props, "token.pkcs11.slot", String.valueOf(caConfig.getPkcs11Slot()));
        // A null flag is written as false.
        setProperty(props, "token.pkcs11.useModuleProtection", String.valueOf(DataUtils.FalseIfNull(caConfig.getPkcsllUseModuleProtection())));
        setProperty(props, "token.azureKeyVault.keyVault", caConfig.getAzureKeyVaultName());
        setProperty(props, "token.googleKms.project", caConfig.getGoogleKmsProject());
        setProperty(props, "token.googleKms.location", caConfig.getGoogleKmsLocation());
        setProperty(props, "token.googleKms.keyRing", caConfig.getGoogleKmsKeyRing());
        // Every setting sits under channel 1, the same number passed as the last argument.
        return new KEzSign(props, passwordKey, 1);
    }

    private static void setProperty(Properties props, String name, String value) {
        if (value != null) {
            // Null values are left out rather than written, so token settings that do not apply
            // never appear.
            props.setProperty("channel.1." + name, value);
        }
    }

    private static KeyUsage keyUsage(String[] names) {
        int bits = 0;
        for (String name : names) {
            Integer bit = KEY_USAGES.get(name);
            if (bit == null) {
                throw new IllegalArgumentException("Unknown key usage " + name);
            }
            // Example: digitalSignature and keyEncipherment give both bits ORed into one KeyUsage.
            bits |= bit;
        }
        return new KeyUsage(bits);
    }

    private static void addPolicies(ExtensionsGenerator extensions, String[] policies) throws Exception {
        if (policies != null && policies.length > 0) {
            PolicyInformation[] infos = new PolicyInformation[policies.length];
            for (int i = 0; i < policies.length; i++) {
                // Entries are trimmed before parsing as OIDs; text that is not an OID throws.
                infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(policies[i].trim()));
            }
            extensions.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(infos));
        }
    }

    private static void addExtensions(X509v3CertificateBuilder builder, ExtensionsGenerator extensions) throws Exception {
        if (extensions.isEmpty()) {
            return;
        }
        // Each generated extension is copied with its criticality onto the builder; an empty
        // generator adds nothing.
        Extensions exts = extensions.generate();
        for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
            builder.addExtension(exts.getExtension(oid));
        }
    }

    private LocalCaConfig getConfig(String id) {
        // A blank id is refused before the repository is asked.
        if (DataUtils.StrIsEmpty(id)) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "No local CA ID was given");
        }
        return configRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no local CA with ID " + id));
    }

    private KeyStoreEntry getKeyStore(LocalCaConfig config) {
        // Every signing path needs the key store, so a CA that names none can neither issue nor
        // make a CRL.
        if (DataUtils.StrIsEmpty(config.getKeyStoreId())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Local CA '" + config.getName() + "' names no key store");
        }
        return keyStoreRepository.findById(config.getKeyStoreId())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no key store with ID " + config.getKeyStoreId()));
    }
}
