// Stand-in for the EJBCA server's web service: the port, here the server itself. It is set up with two RSA CAs
// made in memory (ManagementCA, the root, and IssuingCA under it), the certificate profiles ENDUSER and SERVER and
// the end-entity profiles EMPTY and TLSServer; it signs the CSRs it is sent and records the revocations it is told.
package org.ejbca.core.protocol.ws.client.gen;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class EjbcaWS {

    private static final System.Logger LOG = System.getLogger(EjbcaWS.class.getName());
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** A CA of this server; as in EJBCA its id is the hash of its subject DN. The chain starts with its own certificate. */
    private record Ca(String name, int id, KeyPair keys, List<X509Certificate> chain) { }

    /** A certificate profile: the key usage and extended key usages of what it issues. */
    private record CertProfile(String name, int id, int keyUsage, KeyPurposeId[] extendedKeyUsages) { }

    /** An end-entity profile: the certificate profiles and CAs it allows. */
    private record EndEntityProfile(String name, int id, List<CertProfile> certProfiles, List<Ca> cas) { }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Ca> cas = new LinkedHashMap<>();
    private final List<EndEntityProfile> endEntityProfiles = new ArrayList<>();
    /** Certificates issued, as "CA name:serial hex", and the revoked ones with their reason. */
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> revoked = new ConcurrentHashMap<>();

    /**
     * Every construction makes new CA keys and certificates, so what one JVM issued chains to
     * nothing in the next. A real EJBCA server keeps its CAs.
     */
    EjbcaWS() {
        try {
            Ca root = newCa("ManagementCA", null);
            Ca issuing = newCa("IssuingCA", root);
            CertProfile endUser = new CertProfile("ENDUSER", 1,
                    KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment,
                    new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection });
            CertProfile server = new CertProfile("SERVER", 9, KeyUsage.digitalSignature | KeyUsage.keyEncipherment,
                    new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth });
            endEntityProfiles.add(new EndEntityProfile("EMPTY", 1, List.of(endUser, server), List.of(root, issuing)));
            endEntityProfiles.add(new EndEntityProfile("TLSServer", 2, List.of(server), List.of(issuing)));
        } catch (Exception e) {
            throw new IllegalStateException("Could not set up the EJBCA stand-in's CAs. " + e.getMessage(), e);
        }
    }

    public List<Certificate> getLastCAChain(String caname) throws AuthorizationDeniedException_Exception {
        List<Certificate> chain = new ArrayList<>();
        for (X509Certificate cert : findCa(caname).chain()) {
            chain.add(new Certificate(base64(cert)));
        }
        return chain;
    }

    /** Signs a PKCS#10 request (type 0) for the user's subject DN with the user's CA, answering with the certificate. */
    public CertificateResponse certificateRequest(UserDataVOWS user, String requestData, int requestType,
            String hardTokenSN, String responseType) throws AuthorizationDeniedException_Exception {
        // Where real EJBCA answers bad requests with declared web-service faults, this class
        // throws unchecked IllegalArgumentException or IllegalStateException.
        if (requestType != 0 || !"CERTIFICATE".equals(responseType)) {
            throw new IllegalArgumentException("The EJBCA stand-in takes only PKCS#10 requests (type 0) answered with a CERTIFICATE");
        }
        // The user is never stored or checked here. Real EJBCA creates or updates the end entity
        // in the same call.
        Ca ca = findCa(user.caName);
        EndEntityProfile ee = endEntityProfiles.stream().filter(p -> p.name().equals(user.endEntityProfileName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(
                        "There is no end entity profile named " + user.endEntityProfileName));
        CertProfile profile = ee.certProfiles().stream().filter(p -> p.name().equals(user.certificateProfileName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Certificate profile " +
                        user.certificateProfileName + " is not allowed by end entity profile " + ee.name()));
        if (!ee.cas().contains(ca)) {
            throw new IllegalArgumentException("CA " + ca.name() + " is not allowed by end entity profile " + ee.name());
        }
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                    Base64.getMimeDecoder().decode(requestData.replaceAll("-----[^-]*-----", "")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("The signature of the certificate request does not verify");
            }
            BigInteger serial = new BigInteger(63, random).add(BigInteger.ONE);
            Date now = new Date();
            // Validity is always 730 days from now, whatever the profile. Real EJBCA takes it from
            // the certificate profile.
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subjectOf(ca), serial, now,
                    new Date(now.getTime() + 730 * DAY_MS),
                    X500Name.getInstance(new X500Principal(user.subjectDN).getEncoded()), csr.getSubjectPublicKeyInfo());
            JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(profile.keyUsage()));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(profile.extendedKeyUsages()));
            builder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(csr.getSubjectPublicKeyInfo()));
            builder.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca.chain().get(0)));
            X509Certificate cert = sign(builder, ca.keys().getPrivate());
            issued.add(ca.name() + ":" + serial.toString(16));
            return new CertificateResponse(base64(cert));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("The EJBCA stand-in could not issue the certificate. " + e.getMessage(), e);
        }
    }

    /** Records the revocation of a certificate this server issued; the issuer DN may be given in either RDN order. */
    public void revokeCert(String issuerDN, String certificateSN, int reason) {
        X500Name issuer = new X500Name(issuerDN);
        Ca ca = cas.values().stream().filter(c -> subjectOf(c).equals(issuer)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("There is no CA with DN " + issuerDN));
        String key = ca.name() + ":" + new BigInteger(certificateSN, 16).toString(16);
        if (!issued.contains(key)) {
            throw new IllegalArgumentException("No certificate with serial number " + certificateSN + " was issued by " + ca.name());
        }
        // A repeat throws IllegalStateException, where real EJBCA throws the
        // AlreadyRevokedException_Exception fault. The revocation is only recorded: no CRL or OCSP
        // status changes.
        if (revoked.putIfAbsent(key, reason) != null) {
            throw new IllegalStateException("The certificate with serial number " + certificateSN + " is already revoked");
        }
        LOG.log(System.Logger.Level.INFO, "EJBCA stand-in: revoked certificate " + certificateSN + " of " + issuerDN +
                " with reason " + reason);
    }

    /**
     * Lists every profile, and getAvailableCAs every CA. With no caller identity nothing is
     * filtered by authorization, as real EJBCA does.
     */
    public List<NameAndId> getAuthorizedEndEntityProfiles() throws AuthorizationDeniedException_Exception {
        return endEntityProfiles.stream().map(p -> new NameAndId(p.name(), p.id())).toList();
    }

    public List<NameAndId> getAvailableCertificateProfiles(int entityProfileId) throws AuthorizationDeniedException_Exception {
        return endEntityProfiles.stream().filter(p -> p.id() == entityProfileId).flatMap(p -> p.certProfiles().stream())
                .map(c -> new NameAndId(c.name(), c.id())).toList();
    }

    public List<NameAndId> getAvailableCAsInProfile(int entityProfileId) throws AuthorizationDeniedException_Exception {
        return endEntityProfiles.stream().filter(p -> p.id() == entityProfileId).flatMap(p -> p.cas().stream())
                .map(c -> new NameAndId(c.name(), c.id())).toList();
    }

    public List<NameAndId> getAvailableCAs() throws AuthorizationDeniedException_Exception {
        return cas.values().stream().map(c -> new NameAndId(c.name(), c.id())).toList();
    }

    private Ca findCa(String name) throws AuthorizationDeniedException_Exception {
        Ca ca = cas.get(name);
        // An unknown CA name is reported as not authorized here, where real EJBCA reports
        // CADoesntExistsException_Exception.
        if (ca == null) {
            throw new AuthorizationDeniedException_Exception("Not authorized to CA " + name +
                    "; this EJBCA stand-in has the CAs " + cas.keySet());
        }
        return ca;
    }

    /** Makes a CA: self-signed when there is no parent, else signed by the parent. */
    private Ca newCa(String name, Ca parent) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = X500Name.getInstance(new X500Principal("CN=" + name + ",O=EJBCA Stand-in").getEncoded());
        PublicKey issuerKey = parent == null ? keys.getPublic() : parent.chain().get(0).getPublicKey();
        PrivateKey signingKey = parent == null ? keys.getPrivate() : parent.keys().getPrivate();
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(parent == null ? subject : subjectOf(parent),
                new BigInteger(63, random).add(BigInteger.ONE), now, new Date(now.getTime() + 3650 * DAY_MS), subject, keys.getPublic());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, parent == null ? new BasicConstraints(true) : new BasicConstraints(0));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerKey));
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(sign(builder, signingKey));
        if (parent != null) {
            chain.addAll(parent.chain());
        }
        Ca ca = new Ca(name, subject.toString().hashCode(), keys, chain);
        cas.put(name, ca);
        return ca;
    }

    private static X500Name subjectOf(Ca ca) {
        return X500Name.getInstance(ca.chain().get(0).getSubjectX500Principal().getEncoded());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    /** The DER certificate as base64 text in 64-character lines, as bytes. */
    private static byte[] base64(X509Certificate cert) {
        try {
            return Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
