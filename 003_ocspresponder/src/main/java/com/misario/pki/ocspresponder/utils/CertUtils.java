/*
 * Reads X.509 certificates from PEM text, renders a certificate's subject DN in either RDN order,
 * wraps certificates as BouncyCastle holders, and runs three time checks against the current
 * clock. GetCertFromPem first strips the PEM framing with GetCleanedCertPemData, then
 * Base64-decodes and parses the result. Every method is static and keeps no state between calls.
 */
package com.misario.pki.ocspresponder.utils;

import com.misario.pki.ocspresponder.logs.KLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;

public class CertUtils
{
	public static String CERT_HEADER = "-----BEGIN CERTIFICATE-----";
	public static String CERT_FOOTER = "-----END CERTIFICATE-----";

	/**
	 * The subject is read as the principal's RFC 2253 string and parsed into an X500Name. With
	 * reverse set, the RDN order is flipped before rendering, so "CN=a,O=b" comes back as
	 * "O=b,CN=a".
	 */
	public static String GetSubjectDn(X509Certificate cert, boolean reverse)
	{
		X500Name x5Name = new X500Name(cert.getSubjectX500Principal().getName());
		if (reverse)
		{
			List<RDN> rdns = Arrays.asList(x5Name.getRDNs());
			Collections.reverse(rdns);
			return new X500Name(rdns.toArray(new RDN[rdns.size()])).toString();
		}
		else
		{
			return x5Name.toString();
		}
	}

	/**
	 * Parses and reverses the same way as GetSubjectDn, but returns the X500Name itself instead of
	 * its string form.
	 */
	public static X500Name GetX500SubjectDn(X509Certificate cert, boolean reverse)
	{
		X500Name x5Name = new X500Name(cert.getSubjectX500Principal().getName());
		if (reverse)
		{
			List<RDN> rdns = Arrays.asList(x5Name.getRDNs());
			Collections.reverse(rdns);
			return new X500Name(rdns.toArray(new RDN[rdns.size()]));
		}
		else
		{
			return x5Name;
		}
	}

	// Clean out whitespace and PEM header/footer
	public static String GetCleanedCertPemData(String pemData)
	{
		// remove PEM header/footer
		String cleanPemData = pemData.replace(CERT_HEADER, "");
		cleanPemData = cleanPemData.replace(CERT_FOOTER, "");

		// remove linefeeds/spaces
		cleanPemData = cleanPemData.replace("\r", "");
		cleanPemData = cleanPemData.replace("\n", "");
		// Only spaces, CR and LF are removed, so tabs or other whitespace still reach the Base64
		// decoder.
		cleanPemData = cleanPemData.replace(" ", "");

		return cleanPemData;
	}

	public static X509Certificate GetCertFromPem(String pemData) throws Exception
	{
		try
		{
			// Clean off PEM header and footer and decode
			byte[] binaryCertData = KConvert.B64StringToBytes(GetCleanedCertPemData(pemData));

			// import the certificate
			InputStream is = new ByteArrayInputStream(binaryCertData);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(is);
		}
		catch (Exception e)
		{
			// Any failure, whether in decoding or in parsing, is logged with the full input and
			// replaced by a generic exception. The original cause is kept only in the log.
			KLogger.WriteTextLog("There was an error parsing the certificate data. Details: " + e.getMessage() + ". PEM data that failed to parse: " + pemData, KLogger.LOG_LEVEL_ERROR);
			throw new Exception("There was an error parsing the certificate data received. " +
				"Expecting a PEM formatted certificate");
		}
	}

	public static X509CertificateHolder[] GetChain(X509Certificate[] certs) throws Exception
	{
		ArrayList<X509CertificateHolder> chainCerts = new ArrayList<>();
		for (X509Certificate c :  certs)
		{
			// Each certificate is re-encoded into a BouncyCastle holder in input order, and an
			// empty array yields an empty result.
			chainCerts.add(new X509CertificateHolder(c.getEncoded()));
		}

		return chainCerts.toArray(new X509CertificateHolder[0]);
	}

	public static boolean IsExpiringInHours(X509Certificate cert, int hours)
	{
		Date now = new Date();

		long difference = cert.getNotAfter().getTime() - now.getTime();
		// Milliseconds are divided by 3,600,000 to give fractional hours. With 90 minutes left
		// this is 1.5, so hours=2 returns true. An already expired certificate gives a negative
		// value and also returns true.
		float hoursToExpiry = (float) difference / (60 * 60 * 1000);

		return (hoursToExpiry < hours);
	}

	public static boolean IsExpiringWithinPercent(X509Certificate cert, int percent)
	{
		// Calculate total lifetime
		long lifetimeInMs = cert.getNotAfter().getTime() - cert.getNotBefore().getTime();
		double percentDbl = (double) percent / 100;
		double percentOfLifetimeInMs =  (double)lifetimeInMs * percentDbl;
		Date now = new Date();
		long expiringInMs = cert.getNotAfter().getTime() - now.getTime();
		// The threshold is a share of the full notBefore-to-notAfter span. A 365-day certificate
		// with percent=10 is flagged once 36.5 days or less remain. For a non-negative percent, an
		// expired certificate is flagged too.
		return (expiringInMs <= percentOfLifetimeInMs);
	}

	public static boolean HasExpired(X509Certificate cert)
	{
		// Only a CertificateExpiredException yields true; a certificate that is not yet valid
		// counts as not expired.
		boolean hasExpiredFlag = true;
		try
		{
			cert.checkValidity();
			// Expired is false if the cert is within validity period
			hasExpiredFlag = false;
		}
		catch(CertificateExpiredException e)
		{
			// Expired is true if the cert has expired
			hasExpiredFlag = true;
		}
		catch (CertificateNotYetValidException e)
		{
			// Expired is false if the cert is not yet valid
			hasExpiredFlag = false;
		}
		return hasExpiredFlag;
	}
}
