/*
 * Creates a key pair and a PKCS#10 request for it, then packs the same private key with the issued
 * certificate into a PKCS#12. getAlgorithm turns the settings into an algorithm. generateCsr keeps
 * the new key pair in a field and getPkcs12 reads it back, so getPkcs12 must run on the same
 * instance after generateCsr. Calling generateCsr again replaces the key, and any PKCS#12 made
 * after that holds the new key.
 */
package com.misario.pki.certman.service.generator;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KMldsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.Convert;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Makes a key pair and CSR from the settings of a CSR generator, and once the certificate is issued,
 * a PKCS#12 of the same key. One instance serves one request: the key is kept between the two calls.
 */
public class CsrGenerator {

    private final CsrGeneratorSettings settings;
    private KeyPair keyPair;

    public CsrGenerator(CsrGeneratorSettings settings) {
        this.settings = settings;
    }

    /** Algorithm choice as LocalCaConfig.getAlgorithm makes it for a local CA. */
    private KAlgDetails getAlgorithm() {
        String alg = settings.getSignatureAlgorithm();
        // EC is matched exactly and ML-DSA by prefix; anything else is treated as RSA, so the key
        // size setting must then be a number or parseInt throws.
        if (alg.equals(KAlgDetails.EC)) {
            return new KEcdsaAlg(settings.getEllipticCurveName(), settings.getHashAlgorithm());
        } else if (alg.startsWith("ML-DSA")) {
            // The parameter set is taken from the last two characters, so "ML-DSA-65" gives "65".
            return new KMldsaAlg(alg.substring(alg.length() - 2));
        }
        return new KRsaAlg(Integer.parseInt(settings.getKeySize().trim()), settings.getHashAlgorithm());
    }

    /**
     * Generates a new key pair and returns a PEM CSR for it.
     * @param dn the subject as GetSubjectDn writes it, most specific RDN first, e.g. "CN=host,O=Org,C=GB"
     * @param sans may be null; entries as GetSubjectAltNamesAsList writes them ("DNS:", "IP:", "EMAIL:",
     *             "URI:", "UPN:" followed by the value); an entry without a type prefix is a DNS name
     */
    public String generateCsr(String dn, String[] sans) throws Exception {
        KAlgDetails alg = getAlgorithm();
        KeyPairGenerator kpg = alg.getKeyPairGenerator();
        keyPair = kpg.generateKeyPair();

        // X500Name keeps the typed order as the encoding order. Reversing makes
        // "CN=host,O=Org,C=GB" encode C first, so GetSubjectDn on the issued certificate shows it
        // as typed rather than as "C=GB,O=Org,CN=host".
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(CertUtils.ReverseDn(new X500Name(dn)), keyPair.getPublic());

        // With no SANs, the CSR carries no extension request attribute at all.
        if (sans != null && sans.length > 0) {
            List<GeneralName> names = new ArrayList<>();
            for (String san : sans) {
                // Each entry is trimmed before parsing, so " DNS:a.b " is accepted.
                names.add(toGeneralName(san.trim()));
            }
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        }

        // The signer uses the key pair generator's provider, so the provider that made the key
        // also signs with it.
        PKCS10CertificationRequest csr = builder.build(new JcaContentSignerBuilder(alg.getSignatureAlgorithm()).setProvider(kpg.getProvider()).build(keyPair.getPrivate()));
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(csr);
        }
        return pem.toString();
    }

    private static GeneralName toGeneralName(String san) {
        int sep = san.indexOf(':');
        String type = sep < 0 ? "DNS" : san.substring(0, sep).trim().toUpperCase();
        String value = sep < 0 ? san : san.substring(sep + 1).trim();
        return switch (type) {
            case "DNS" -> new GeneralName(GeneralName.dNSName, value);
            case "IP" -> new GeneralName(GeneralName.iPAddress, value);
            case "EMAIL" -> new GeneralName(GeneralName.rfc822Name, value);
            case "URI" -> new GeneralName(GeneralName.uniformResourceIdentifier, value);
            case "UPN" -> new GeneralName(GeneralName.otherName, new OtherName(CertUtils.UPN_OID, new DERUTF8String(value)));
            default -> throw new IllegalArgumentException("Unsupported subject alternative name: " + san);
        };
    }

    /**
     * The key from generateCsr with the issued certificate and its CA chain, as a base64 PKCS#12
     * protected by the password.
     */
    public String getPkcs12(X509Certificate issued, List<X509Certificate> caCerts, String password) throws Exception {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(issued);
        if (caCerts != null) {
            chain.addAll(caCerts);
        }
        // The first subject CN becomes the alias; a subject without a CN falls back to the serial
        // in hex.
        String alias = CertUtils.GetCommonName(issued);
        if (alias.isEmpty()) {
            alias = CertUtils.GetSerialNumberAsHex(issued);
        }

        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The same password protects the key entry and the store itself; the chain lists the
        // issued certificate first, then the CA certificates in the order given.
        p12.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain.toArray(new X509Certificate[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password.toCharArray());
        return Convert.ToBase64String(out.toByteArray());
    }
}
