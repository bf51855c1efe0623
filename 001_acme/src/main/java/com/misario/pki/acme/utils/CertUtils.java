/*
 * Parses PEM certificate signing requests and certificates with Bouncy Castle and the JDK
 * certificate factory, and maps integer revocation reason codes to readable text. Every parse
 * first strips the PEM header, footer and whitespace from the text, then base64-decodes what is
 * left. CSR parsing feeds two results: the subject DN from GetCsrDn and the DNS names from
 * GetSansFromCsr. Apart from GetCsrDn, which needs an instance, the methods are static and share
 * no mutable state beyond the reason map, which is filled once when the class loads.
 */
package com.misario.pki.acme.utils;

import com.misario.pki.acme.logs.KLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class CertUtils
{
    /**
     * Holds seven reason codes, keyed by the RevocationReasons integer constants and filled by the
     * static block below.
     */
    private static HashMap<Integer, String> revocationReasons = new HashMap<Integer, String>();
    static
    {
        revocationReasons.put(RevocationReasons.UNSPECIFIED_INT, "unspecified");
        revocationReasons.put(RevocationReasons.KEY_COMPROMISE_INT, "key compromise");
        revocationReasons.put(RevocationReasons.CA_COMPROMISE_INT, "ca compromise");
        revocationReasons.put(RevocationReasons.AFFILIATION_CHANGED_INT, "affiliation changed");
        revocationReasons.put(RevocationReasons.SUPERSEDED_INT, "superseded");
        revocationReasons.put(RevocationReasons.CESSATION_OF_OPERATION_INT, "cessation of operation");
        revocationReasons.put(RevocationReasons.CERTIFICATE_HOLD_INT, "hold");
    }

    /**
     * HashMap.get gives null for any code not put into the map, so callers must handle an unknown
     * reason as null.
     */
    public static String GetRevocationReasonFromInt(int reason)
    {
        return revocationReasons.get(reason);
    }

    public static String CERT_HEADER = "-----BEGIN CERTIFICATE-----";
    public static String CERT_FOOTER = "-----END CERTIFICATE-----";
    public static String CSR_HEADER = "-----BEGIN CERTIFICATE REQUEST-----";
    public static String CSR_FOOTER = "-----END CERTIFICATE REQUEST-----";
    public static String CSR_HEADER_WITH_NEW = "-----BEGIN NEW CERTIFICATE REQUEST-----";
    public static String CSR_FOOTER_WITH_NEW = "-----END NEW CERTIFICATE REQUEST-----";

    // Given CSR data, in PEM format, strip off the headers, footers, line feeds
    // and other white space
    public static byte[] GetCsrDataFromPem(String csrPemData)
    {
        // The NEW header is not a substring match for the plain header, so the order of these
        // replacements does not matter. Tabs and other whitespace are not removed, and a null
        // argument throws NullPointerException.
        String cleanPemData = csrPemData.replace(CSR_HEADER, "");
        cleanPemData = cleanPemData.replace(CSR_FOOTER, "");
        cleanPemData = cleanPemData.replace(CSR_HEADER_WITH_NEW, "");
        cleanPemData = cleanPemData.replace(CSR_FOOTER_WITH_NEW, "");
        cleanPemData = cleanPemData.replace("\r", "");
        cleanPemData = cleanPemData.replace("\n", "");
        cleanPemData = cleanPemData.replace(" ", "");
        // The basic decoder is strict, so any leftover character outside the base64 alphabet
        // throws IllegalArgumentException.
        return Base64.getDecoder().decode(cleanPemData);
    }

    // This function attempts to parse CSR data and extract the subject DN that is
    // encoded in that CSR.  It does this by first checking whether the CSR data
    // encodes OK, so that the error reported can say whether the encoding or the
    // DN extraction failed.
    public String GetCsrDn(String pemCsr) throws Exception
    {
        // This flag is set only after the ASN.1 parse succeeds, so the catch block can tell a
        // decoding failure from a subject-extraction failure.
        boolean encodedOk = false;
        try
        {
            // Start by decoding the CSR
            byte[] csrData = GetCsrDataFromPem(pemCsr);
            PKCS10CertificationRequest p10Object = new PKCS10CertificationRequest(csrData);
            encodedOk = true;

            // Now attempt to get the CSR subject
            return new X500Principal(p10Object.getSubject().getEncoded()).getName();
        }
        catch (Exception e)
        {
            String msg = "Unable to obtain DN from CSR. " +
                    (encodedOk ? "Encoding was OK but was unable to extract the DN" : "There was a CSR encoding problem");
            KLogger.Write(msg + ". " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            // The cause's own message reaches only the log and is left out of the thrown
            // exception.
            throw new Exception("Unable to obtain DN from CSR. " +
                    (encodedOk ? "Encoding was OK but was unable to extract the DN" : "There was a CSR encoding probelm"));
        }
    }

    // Given certificate data in PEM format, strip off the headers, footers, line feeds
    // and other white space
    public static String GetCleanedCertPemData(String pemData)
    {
        // Returns the base64 body as text, without decoding it, so each parse method below can
        // pick its own decoder.
        String cleanPemData = pemData.replace(CERT_HEADER, "");
        cleanPemData = cleanPemData.replace(CERT_FOOTER, "");
        cleanPemData = cleanPemData.replace("\r", "");
        cleanPemData = cleanPemData.replace("\n", "");
        cleanPemData = cleanPemData.replace(" ", "");
        return cleanPemData;
    }

    // Parse certificate data in PEM format whose body is base64url encoded
    public static X509Certificate GetCertFromUrlEncodedPem(String pemData) throws Exception
    {
        try
        {
            // The URL decoder expects '-' and '_' in place of '+' and '/', so a standard base64
            // body fails here and should go through GetCertFromPem instead.
            byte[] binaryCertData = Base64.getUrlDecoder().decode(GetCleanedCertPemData(pemData));
            InputStream is = new ByteArrayInputStream(binaryCertData);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(is);
        }
        catch (Exception e)
        {
            // Every failure, whether a base64 error or a certificate-factory error, ends in this
            // one message and the cause is dropped.
            throw new Exception("There was an error parsing the certificate data received. " +
                    "Expecting a PEM formatted certificate");
        }
    }

    // Parse certificate data in PEM format
    public static X509Certificate GetCertFromPem(String pemData) throws Exception
    {
        try
        {
            byte[] binaryCertData = Base64.getDecoder().decode(GetCleanedCertPemData(pemData));
            InputStream is = new ByteArrayInputStream(binaryCertData);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(is);
        }
        catch (Exception e)
        {
            throw new Exception("There was an error parsing the certificate data received. " +
                    "Expecting a PEM formatted certificate");
        }
    }

    // Given CSR data, parse the CSR to extract all DNS SANs encoded in the CSR
    public static List<String> GetSansFromCsr(String csrData) throws Exception
    {
        try
        {
            // A base64 error here is not caught by the inner try, so it reaches the outer catch
            // and keeps its own message after the prefix.
            byte[] csrBytes = GetCsrDataFromPem(csrData);
            JcaPKCS10CertificationRequest csr;
            try
            {
                csr = new JcaPKCS10CertificationRequest(csrBytes);
            }
            catch (Exception csrEx)
            {
                // The parser's detailed message is replaced, so callers see only this fixed text.
                throw new Exception("Unable to parse CSR data. CSR data is invalid or corrupt.");
            }

            List<String> sans = new ArrayList<>(); // names for the cert

            // A CSR with no attributes yields an empty array, which leads to an empty list rather
            // than an error.
            Attribute[] certAttributes = csr.getAttributes();

            for (Attribute attribute : certAttributes)
            {
                if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
                {
                    // Only the first value of the extension request attribute is read.
                    Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
                    GeneralNames gns = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);
                    // An extension request without a subject alternative name extension gives no names.
                    if (gns == null) continue;
                    GeneralName[] names = gns.getNames();
                    for (GeneralName name : names)
                    {
                        if (name.getTagNo() == GeneralName.dNSName)
                        {
                            sans.add("" + name.getName());
                        }
                    }
                }
            }

            // The list keeps any duplicates in their CSR order.
            return sans;
        }
        catch(Exception e)
        {
            // Messages chain. For example, a corrupt CSR reports "Unable to get SANs from CSR.
            // Unable to parse CSR data. CSR data is invalid or corrupt."
            throw new Exception("Unable to get SANs from CSR. " + e.getMessage());
        }
    }

}
