/*
 * Converts between PEM, base64 DER and parsed certificates, reads names, extensions and key
 * details into strings, and repacks PKCS#12 data as JKS or PEM. The readers used for certificate
 * records turn parse failures into IllegalArgumentException, while the key store helpers pass
 * checked exceptions on. Every parser starts with Base64DataFromPem, so input is accepted with or
 * without PEM armour. Distinguished names all pass through DnToString, which gives certificates
 * and CSRs the same text form.
 */
package com.misario.pki.certman.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Certificate, CSR and key store helpers. Methods used while building a CertManCertificate throw
 * no checked exception; a parse failure gives an IllegalArgumentException.
 */
public class CertUtils
{
    public static String CERT_HEADER = "-----BEGIN CERTIFICATE-----";
    public static String CERT_FOOTER = "-----END CERTIFICATE-----";

    /** Microsoft's User Principal Name, carried as an otherName in the subject alternative names. */
    public static final ASN1ObjectIdentifier UPN_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3");

    /**
     * The instance is passed straight to setProvider in ConvertP12toPEM, so nothing here needs it
     * registered in the JVM's provider list.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * Index order matches the bit order of the array that X509Certificate.getKeyUsage returns:
     * position 0 is digitalSignature and position 8 is decipherOnly.
     */
    private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    /**
     * Map.of gives an immutable map; purposes not listed here fall back to their dotted OID text.
     */
    private static final Map<String, String> EKU_NAMES = Map.of(
            KeyPurposeId.id_kp_serverAuth.getId(), "serverAuth",
            KeyPurposeId.id_kp_clientAuth.getId(), "clientAuth",
            KeyPurposeId.id_kp_codeSigning.getId(), "codeSigning",
            KeyPurposeId.id_kp_emailProtection.getId(), "emailProtection",
            KeyPurposeId.id_kp_timeStamping.getId(), "timeStamping",
            KeyPurposeId.id_kp_OCSPSigning.getId(), "OCSPSigning");

    // ----- PEM / parsing -----

    /** Strips any PEM header and footer lines and all whitespace, leaving the base64 body. */
    public static String Base64DataFromPem(String pemData)
    {
        // The label pattern allows no hyphens but any words, so "BEGIN NEW CERTIFICATE REQUEST"
        // and "BEGIN PRIVATE KEY" lines both go. All whitespace, line breaks included, is removed
        // after that.
        return pemData.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
    }

    /**
     * Adds the certificate header and footer to base64 certificate data, wrapped at 64 characters.
     * Data that already has the header is returned as given.
     */
    public static String AddHeaderAndFooter(String certData)
    {
        // Any text that contains the certificate header is returned unchanged, line breaks and
        // all.
        if (certData.contains(CERT_HEADER))
        {
            return certData;
        }
        // Inserts a newline after each full 64-character run except at the very end. A
        // 130-character body gives lines of 64, 64 and 2; a 128-character body gives two lines and
        // no empty third.
        String body = Base64DataFromPem(certData).replaceAll("(.{64})(?!$)", "$1\n");
        return CERT_HEADER + "\n" + body + "\n" + CERT_FOOTER + "\n";
    }

    public static String GetAsPem(X509Certificate cert) throws CertificateEncodingException
    {
        return AddHeaderAndFooter(Convert.ToBase64String(cert.getEncoded()));
    }

    /** Parses a PEM certificate, or its bare base64 body. */
    public static X509Certificate GetCertFromPem(String pemData)
    {
        try
        {
            // Works on bare base64 too, because stripping a header that isn't there leaves the
            // body untouched apart from whitespace.
            byte[] binaryCertData = Convert.B64StringToBytes(Base64DataFromPem(pemData));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(binaryCertData));
        }
        catch (Exception e)
        {
            // Any failure, from bad base64 to a body that is not a certificate, ends in this one
            // message; the cause is not attached.
            throw new IllegalArgumentException("There was an error parsing the certificate data received. " +
                    "Expecting a PEM formatted certificate");
        }
    }

    /** Returns null when there are no certificates to parse. */
    public static List<X509Certificate> GetCertsFromPemList(String[] pemCerts)
    {
        // Returns null rather than an empty list, so callers must check before iterating.
        if (pemCerts == null || pemCerts.length == 0)
        {
            return null;
        }
        List<X509Certificate> certs = new ArrayList<>();
        for (String pem : pemCerts)
        {
            // One bad entry aborts the whole list with the IllegalArgumentException from
            // GetCertFromPem.
            certs.add(GetCertFromPem(pem));
        }
        return certs;
    }

    public static X509CertificateHolder GetBcCertHolderFromPem(String pemData) throws IOException
    {
        return new X509CertificateHolder(Convert.B64StringToBytes(Base64DataFromPem(pemData)));
    }

    /** Accepts a PEM CSR (with or without NEW in the header) or its bare base64 body. */
    public static byte[] GetCsrDataFromPem(String csrPemData)
    {
        return Convert.B64StringToBytes(Base64DataFromPem(csrPemData));
    }

    /** The CSR subject, in the same form as GetSubjectDn gives for certificates. */
    public static String DnFromCsr(String pemCsr)
    {
        try
        {
            PKCS10CertificationRequest p10Object = new PKCS10CertificationRequest(GetCsrDataFromPem(pemCsr));
            // Re-encodes the CSR subject as an X500Principal so it goes through the same
            // DnToString as certificate names.
            return DnToString(new X500Principal(p10Object.getSubject().getEncoded()));
        }
        catch (Exception e)
        {
            // Base64 errors and ASN.1 errors both end up here, with their message appended.
            throw new IllegalArgumentException("Unable to obtain DN from CSR. " + e.getMessage());
        }
    }

    // ----- names -----

    /** Most specific RDN first, no spaces between RDNs, e.g. "CN=host,O=Org,C=GB". */
    public static String GetSubjectDn(X509Certificate cert)
    {
        return DnToString(cert.getSubjectX500Principal());
    }

    public static String GetIssuerDn(X509Certificate cert)
    {
        return DnToString(cert.getIssuerX500Principal());
    }

    private static String DnToString(X500Principal principal)
    {
        // getName yields the RFC 2253 string; parsing it into an X500Name and printing it again
        // gives Bouncy Castle's attribute names and separators, the one form every DN from this
        // class uses.
        return new X500Name(principal.getName()).toString();
    }

    /** The same RDNs in the other order: a DN as typed, most specific first, becomes the order the encoding holds. */
    public static X500Name ReverseDn(X500Name name)
    {
        // Arrays.asList wraps the array from getRDNs, so the reverse below works on that array;
        // "CN=host,O=Org,C=GB" comes back as "C=GB,O=Org,CN=host".
        List<RDN> rdns = Arrays.asList(name.getRDNs());
        Collections.reverse(rdns);
        return new X500Name(rdns.toArray(new RDN[0]));
    }

    /**
     * Removes the spaces around the separators of a typed DN, so "CN=a b, O=c" becomes "CN=a b,O=c"
     * as GetSubjectDn writes it. Spaces inside values and after escaped commas stay.
     */
    public static String RemoveSpacesFromDN(String dn)
    {
        if (dn == null)
        {
            return null;
        }
        // The lookbehind checks the character just before the separator, which is how an escaped
        // comma keeps its space. For example, "CN = x , O=y" becomes "CN=x,O=y".
        return dn.trim().replaceAll("\\s*(?<!\\\\)([,=+])\\s*", "$1");
    }

    public static String GetSubjectDnDerEncodedB64(X509Certificate cert)
    {
        // These are the exact DER bytes of the name, so two results are equal only when the names
        // are encoded identically, which the text forms do not require.
        return Convert.ToBase64String(cert.getSubjectX500Principal().getEncoded());
    }

    public static String GetIssuerDnDerEncodedB64(X509Certificate cert)
    {
        return Convert.ToBase64String(cert.getIssuerX500Principal().getEncoded());
    }

    /** The first CN of the subject as shown by GetSubjectDn, or "" when there is none. */
    public static String GetCommonName(X509Certificate cert)
    {
        // Reparsing the RFC 2253 text makes the first CN the most specific one; with several CNs
        // only that one is returned, and a multi-valued RDN gives its first attribute.
        RDN[] cns = new X500Name(cert.getSubjectX500Principal().getName()).getRDNs(BCStyle.CN);
        if (cns.length == 0)
        {
            return "";
        }
        ASN1Encodable value = cns[0].getFirst().getValue();
        // String types give their text; any other ASN.1 value falls back to its toString.
        return value instanceof ASN1String s ? s.getString() : value.toString();
    }

    /** Lower case hex, no leading zeros: what new BigInteger(s, 16) reads back. */
    public static String GetSerialNumberAsHex(X509Certificate cert)
    {
        // A serial of 0x00A1 prints as "a1".
        return cert.getSerialNumber().toString(16);
    }

    /** SHA-1 over the DER certificate, upper case hex. */
    public static String GetThumbprint(X509Certificate cert)
    {
        try
        {
            // Upper case hex of the 20-byte SHA-1 digest gives 40 characters with no separators.
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Unable to compute the thumbprint. " + e.getMessage());
        }
    }

    // ----- extensions -----

    private static Extensions GetExtensions(X509Certificate cert)
    {
        try
        {
            // Any certificate that cannot be re-encoded gives an IllegalArgumentException, like
            // the other readers.
            return new JcaX509CertificateHolder(cert).getExtensions();
        }
        catch (CertificateEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static String GetSkiB64(X509Certificate cert)
    {
        // Returns null when the certificate has no subject key identifier.
        SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(GetExtensions(cert));
        return ski == null ? null : Convert.ToBase64String(ski.getKeyIdentifier());
    }

    public static String GetAkiB64(X509Certificate cert)
    {
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(GetExtensions(cert));
        // An AKI that names only the issuer and serial, with no key identifier, also gives null.
        return (aki == null || aki.getKeyIdentifier() == null) ? null : Convert.ToBase64String(aki.getKeyIdentifier());
    }

    /** RFC 5280 names, e.g. "digitalSignature", "keyEncipherment". */
    public static List<String> GetKeyUsageAsList(X509Certificate cert)
    {
        List<String> usages = new ArrayList<>();
        boolean[] ku = cert.getKeyUsage();
        // Stops at the shorter of the bit array and the name table, so bits past decipherOnly are
        // dropped; a null array, meaning no extension, gives an empty list.
        for (int i = 0; ku != null && i < ku.length && i < KEY_USAGES.length; i++)
        {
            if (ku[i])
            {
                usages.add(KEY_USAGES[i]);
            }
        }
        return usages;
    }

    /** Common purposes by name ("serverAuth", "clientAuth", ...), any other by its OID. */
    public static List<String> GetEnhancedKeyUsageAsList(X509Certificate cert)
    {
        List<String> usages = new ArrayList<>();
        ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(GetExtensions(cert));
        if (eku != null)
        {
            for (KeyPurposeId kp : eku.getUsages())
            {
                // A purpose with no entry in EKU_NAMES is added as its dotted OID text.
                usages.add(EKU_NAMES.getOrDefault(kp.getId(), kp.getId()));
            }
        }
        return usages;
    }

    /** Entries as TYPE:value, e.g. "DNS:host.example.com", "IP:10.0.0.1", "EMAIL:a@b.c", "URI:...", "UPN:...". */
    public static List<String> GetSubjectAltNamesAsList(X509Certificate cert)
    {
        List<String> sans = new ArrayList<>();
        // No SAN extension gives an empty list, not null.
        GeneralNames gns = GeneralNames.fromExtensions(GetExtensions(cert), Extension.subjectAlternativeName);
        if (gns == null)
        {
            return sans;
        }
        for (GeneralName gn : gns.getNames())
        {
            switch (gn.getTagNo())
            {
                case GeneralName.dNSName -> sans.add("DNS:" + gn.getName());
                case GeneralName.rfc822Name -> sans.add("EMAIL:" + gn.getName());
                case GeneralName.uniformResourceIdentifier -> sans.add("URI:" + gn.getName());
                // The IP entry holds raw address bytes, not text, so IpToString formats them.
                case GeneralName.iPAddress -> sans.add("IP:" + IpToString(ASN1OctetString.getInstance(gn.getName()).getOctets()));
                case GeneralName.directoryName -> sans.add("DIRNAME:" + X500Name.getInstance(gn.getName()));
                case GeneralName.registeredID -> sans.add("RID:" + gn.getName());
                case GeneralName.otherName -> {
                    OtherName on = OtherName.getInstance(gn.getName());
                    // Only a UPN with a string value shows its text; every other otherName shows
                    // just its type OID.
                    if (on.getTypeID().equals(UPN_OID) && on.getValue() instanceof ASN1String s)
                        sans.add("UPN:" + s.getString());
                    else
                        sans.add("OTHER:" + on.getTypeID().getId());
                }
                // Covers the remaining tags, such as x400Address and ediPartyName, printed through
                // their ASN.1 toString.
                default -> sans.add("OTHER:" + gn.getName());
            }
        }
        return sans;
    }

    private static String IpToString(byte[] address)
    {
        try
        {
            // getByAddress accepts only 4- or 16-byte arrays and gives IPv4 or IPv6 text; any
            // other length, such as 8 bytes of address and mask, falls back to lower case hex.
            return InetAddress.getByAddress(address).getHostAddress();
        }
        catch (Exception e)
        {
            return HexFormat.of().formatHex(address);
        }
    }

    /** Entries as "OCSP: url" or "CA Issuers: url". */
    public static List<String> GetAias(X509Certificate cert)
    {
        List<String> aias = new ArrayList<>();
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(GetExtensions(cert));
        if (aia != null)
        {
            for (AccessDescription ad : aia.getAccessDescriptions())
            {
                // Access methods other than OCSP and CA Issuers are shown by their OID; the
                // location prints through GeneralName.getName, which gives the URL text for a URI.
                String method = ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp) ? "OCSP"
                        : ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers) ? "CA Issuers"
                        : ad.getAccessMethod().getId();
                aias.add(method + ": " + ad.getAccessLocation().getName());
            }
        }
        return aias;
    }

    /** The names (normally URLs) of the CRL distribution points. */
    public static List<String> GetCdps(X509Certificate cert)
    {
        List<String> cdps = new ArrayList<>();
        CRLDistPoint cdp = CRLDistPoint.fromExtensions(GetExtensions(cert));
        if (cdp != null)
        {
            for (DistributionPoint dp : cdp.getDistributionPoints())
            {
                DistributionPointName dpn = dp.getDistributionPoint();
                // Only full names are listed; a point given relative to the CRL issuer, or one
                // with no distribution point name, is skipped.
                if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME)
                {
                    for (GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames())
                    {
                        // Every name kind is added through its toString, so a directory name
                        // appears as DN text beside the URLs.
                        cdps.add(gn.getName().toString());
                    }
                }
            }
        }
        return cdps;
    }

    /** Policy OIDs; an empty array when there are none. */
    public static String[] GetPolicies(X509Certificate cert)
    {
        CertificatePolicies policies = CertificatePolicies.fromExtensions(GetExtensions(cert));
        if (policies == null)
        {
            // Returns an empty array rather than null, unlike GetCertsFromPemList.
            return new String[0];
        }
        List<String> oids = new ArrayList<>();
        for (PolicyInformation pi : policies.getPolicyInformation())
        {
            // Only the policy OIDs are returned; qualifiers such as CPS URIs are left out.
            oids.add(pi.getPolicyIdentifier().getId());
        }
        return oids.toArray(new String[0]);
    }

    // ----- algorithms and keys -----

    /** From the signature algorithm name: "SHA256withRSA" gives "RSA"; a name without "with" is returned whole. */
    public static String GetCertificateEncryptionAlgorithm(X509Certificate cert)
    {
        String name = cert.getSigAlgName();
        // The search ignores case, but the substring keeps the original case: "SHA384withECDSA"
        // gives "ECDSA".
        int i = name.toUpperCase().indexOf("WITH");
        return i < 0 ? name : name.substring(i + 4);
    }

    /** "SHA256withRSA" gives "SHA256"; "" when the name carries no separate digest (e.g. ML-DSA). */
    public static String GetCertificateDigestAlgorithm(X509Certificate cert)
    {
        String name = cert.getSigAlgName();
        int i = name.toUpperCase().indexOf("WITH");
        // "Ed25519" contains no "with", so it gives "".
        return i < 0 ? "" : name.substring(0, i);
    }

    /** "RSA", "EC", ... as the JDK names the key; ML-DSA keys by their parameter set, e.g. "ML-DSA-65". */
    public static String GetPublicKeyAlgoritm(X509Certificate cert)
    {
        PublicKey key = cert.getPublicKey();
        // The OID from the encoded SubjectPublicKeyInfo is checked first so the three ML-DSA sets
        // are told apart; every other key uses the provider's algorithm name.
        ASN1ObjectIdentifier oid = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getAlgorithm();
        if (oid.equals(NISTObjectIdentifiers.id_ml_dsa_44)) return "ML-DSA-44";
        if (oid.equals(NISTObjectIdentifiers.id_ml_dsa_65)) return "ML-DSA-65";
        if (oid.equals(NISTObjectIdentifiers.id_ml_dsa_87)) return "ML-DSA-87";
        return key.getAlgorithm();
    }

    /** The modulus length in bits, e.g. "2048". */
    public static String GetCertRsaKeySize(X509Certificate cert)
    {
        // Throws ClassCastException for a non-RSA key, so call it only after GetPublicKeyAlgoritm
        // reports "RSA".
        return String.valueOf(((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
    }

    /** The curve's standard name (e.g. "prime256v1" or "secp384r1"), or its OID when it has none. */
    public static String GetCertEcCurveName(X509Certificate cert)
    {
        ASN1Encodable params = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getAlgorithm().getParameters();
        // Returns null for RSA keys, whose parameters are an ASN.1 NULL, and for EC keys given
        // with explicit curve parameters.
        if (!(params instanceof ASN1ObjectIdentifier oid))
        {
            return null;
        }
        String name = ECNamedCurveTable.getName(oid);
        return name != null ? name : oid.getId();
    }

    /** The FIPS 204 public key size in bytes of an ML-DSA parameter set, e.g. "ML-DSA-65" gives "1952". */
    public static String GetMlDsaKeySize(String publicKeyAlgorithm)
    {
        // Only the suffix is matched, so any string ending in "65" gets the ML-DSA-65 size; other
        // algorithms give null.
        if (publicKeyAlgorithm.endsWith("44")) return "1312";
        if (publicKeyAlgorithm.endsWith("65")) return "1952";
        if (publicKeyAlgorithm.endsWith("87")) return "2592";
        return null;
    }

    // ----- relations -----

    public static boolean IsCertificateCA(X509Certificate cert)
    {
        // getBasicConstraints returns -1 unless the extension marks a CA, and otherwise the path
        // length limit, so every CA gives true, including one with no limit.
        return cert.getBasicConstraints() != -1;
    }

    /** Self-issued and signed by its own key. */
    public static boolean IsCertificateRoot(X509Certificate cert)
    {
        return CertIsIssuer(cert, cert);
    }

    /** True when issuer's subject is cert's issuer and issuer's key verifies cert's signature. */
    public static boolean CertIsIssuer(X509Certificate cert, X509Certificate issuer)
    {
        // The name comparison runs first, so a certificate from another issuer is never put
        // through signature verification; X500Principal equality compares canonical forms.
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
        {
            return false;
        }
        try
        {
            // Any verification failure, such as a wrong key, an unsupported algorithm or a bad
            // signature, counts as not issued by this certificate.
            cert.verify(issuer.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // ----- containers -----

    /** A certificates-only PKCS#7 (CMS SignedData) of the given PEM certificates, base64 DER, in the given order. */
    public static String GetP7FromCerts(String[] pemCerts) throws Exception
    {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // The PEM list is parsed first, so one bad certificate raises IllegalArgumentException
        // before anything is built.
        gen.addCertificates(new JcaCertStore(GetCertsFromPemList(pemCerts)));
        // CMSAbsentContent with no signers gives a SignedData that only carries certificates.
        return Convert.ToBase64String(gen.generate(new CMSAbsentContent()).getEncoded());
    }

    private static KeyStore LoadP12(String p12B64Data, String password) throws Exception
    {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The same password opens the store; a wrong one makes load throw.
        p12.load(new ByteArrayInputStream(Convert.B64StringToBytes(p12B64Data)), password.toCharArray());
        return p12;
    }

    /** The first private key in a base64 PKCS#12. */
    public static PrivateKey GetPrivateKeyFromP12(String p12B64Data, String password) throws Exception
    {
        KeyStore p12 = LoadP12(p12B64Data, password);
        for (String alias : Collections.list(p12.aliases()))
        {
            if (p12.isKeyEntry(alias))
            {
                // The key is read with the store password, so a key entry under a different
                // password fails here.
                return (PrivateKey) p12.getKey(alias, password.toCharArray());
            }
        }
        // Aliases are visited in the key store's enumeration order; with several keys, only the
        // first key entry found is returned.
        throw new Exception("The PKCS#12 data holds no private key");
    }

    /** Copies a base64 PKCS#12 into a base64 JKS with the same aliases and password. */
    public static String ConvertP12toJKS(String p12B64Data, String password) throws Exception
    {
        char[] pw = password.toCharArray();
        KeyStore p12 = LoadP12(p12B64Data, password);
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        for (String alias : Collections.list(p12.aliases()))
        {
            // Key entries keep their full chain, and trusted certificate entries become JKS
            // certificate entries; every key is re-protected with the store password.
            if (p12.isKeyEntry(alias))
                jks.setKeyEntry(alias, p12.getKey(alias, pw), pw, p12.getCertificateChain(alias));
            else
                jks.setCertificateEntry(alias, p12.getCertificate(alias));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jks.store(out, pw);
        return Convert.ToBase64String(out.toByteArray());
    }

    /**
     * The certificate chain (end entity first) then the private key, as PEM. With clearPrivateKey the
     * key is an unencrypted "PRIVATE KEY", else an "ENCRYPTED PRIVATE KEY" (AES-256) under the same password.
     */
    public static String ConvertP12toPEM(String p12B64Data, String password, boolean clearPrivateKey) throws Exception
    {
        KeyStore p12 = LoadP12(p12B64Data, password);
        StringBuilder certs = new StringBuilder();
        StringWriter keys = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(keys))
        {
            for (String alias : Collections.list(p12.aliases()))
            {
                // A trusted certificate entry has no chain, so it is wrapped in a one-element
                // array to share the loop.
                Certificate[] chain = p12.isKeyEntry(alias) ? p12.getCertificateChain(alias) : new Certificate[] { p12.getCertificate(alias) };
                for (Certificate c : chain)
                {
                    certs.append(GetAsPem((X509Certificate) c));
                }
                if (p12.isKeyEntry(alias))
                {
                    Key key = p12.getKey(alias, password.toCharArray());
                    // A null encryptor makes JcaPKCS8Generator write an unencrypted key; otherwise
                    // the key is encrypted with AES-256-CBC under the store password, through the
                    // local provider.
                    pemWriter.writeObject(new JcaPKCS8Generator((PrivateKey) key, clearPrivateKey ? null
                            : new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(BC).setPassword(password.toCharArray()).build()));
                }
            }
        }
        // All certificates come before all keys whatever the alias order: one key entry with a
        // chain of three gives three CERTIFICATE blocks, then one key block.
        return certs + keys.toString();
    }

    // ----- revocation -----

    /**
     * RFC 5280 reason texts as RevocationReasons lists them ("unspecified", "key compromise", ... "hold"), or their X.509
     * names ("keyCompromise", ... "certificateHold"), to their codes; other text gives 0.
     */
    public static int RevocationReasonIdFromString(String reason)
    {
        if (reason == null)
        {
            return 0;
        }
        // Spaces are removed and case folded first, so "Key Compromise", "keyCompromise" and
        // "KEYCOMPROMISE" all give 1.
        return switch (reason.replace(" ", "").toLowerCase())
        {
            case "keycompromise" -> 1;
            case "cacompromise" -> 2;
            case "affiliationchanged" -> 3;
            case "superseded" -> 4;
            case "cessationofoperation" -> 5;
            case "hold", "certificatehold" -> 6;
            // Any other text, "unspecified" included, gives 0.
            default -> 0;
        };
    }
}
