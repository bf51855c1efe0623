/*
 * Loads a CRL from a local file or a URL and parses it with BouncyCastle's parser. The CRL is
 * accepted only if its next-update time is still ahead and its signature verifies against the
 * given issuer certificate's public key. File reads are retried for a few seconds, and URL fetches
 * expect a binary body and follow one temporary redirect. An accepted CRL is logged at info level
 * before it is returned.
 */
package com.misario.pki.ocspresponder.utils;

import com.misario.pki.ocspresponder.logs.KLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.provider.X509CRLParser;

public class CrlUtils
{
	/**
	 * Tries to read the whole file, sleeping 100 ms after each failure until the accumulated wait
	 * passes maxWaitMilliSecs. With 5000 that allows up to 51 attempts, after which null is
	 * returned.
	 */
	private static byte[] readFileBytes(String filename, int maxWaitMilliSecs)
	{
		int timeToWaitMilliSecs = 100;
		int waitTimeMilliSecs = 0;
		byte[] bytes = null;
		while (waitTimeMilliSecs <= maxWaitMilliSecs)
		{
			try
			{
				Path file = Paths.get(filename);
				bytes = Files.readAllBytes(file);
				return bytes;
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(timeToWaitMilliSecs);
				}
				catch (Exception e1)
				{
					// ignore
				}
				waitTimeMilliSecs += timeToWaitMilliSecs;
			}
		}
		return null;
	}

	private static X509CRL getCrlFromBytes(byte[] bytes) throws Exception
	{
		X509CRLParser crlP = new X509CRLParser();
		crlP.engineInit(new ByteArrayInputStream(bytes));
		return (X509CRL) crlP.engineRead();
	}

	private static URLConnection openConnection(String url) throws IOException
	{
		// Create the URL
		URL u = new URL(url);
		return u.openConnection();
	}

	private static byte[] getBytesFromUrl(String url) throws IOException
	{
		// Create the URL
		URL u = new URL(url);
		URLConnection uc = u.openConnection();
		String contentType = uc.getContentType();
		int contentLength = uc.getContentLength();
		// A text content type or an unknown length is treated as a possible redirect response
		// rather than CRL data.
		if ((contentType != null && contentType.startsWith("text/")) || contentLength == -1)
		{
			// Try handle a redirect
			try
			{
				// A non-HTTP connection fails this cast, and any response code other than 302 is
				// rejected; both surface as the IOException below. Only one redirect hop is
				// followed.
				HttpURLConnection httpUc = (HttpURLConnection) uc;
				if (httpUc.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) throw new IOException(
					"Content at URL was text.  Binary is required for a CRL file. Check the certificate (or configured) CDP is correct and the URL is operational");
				// Follow the Location header
				String redirectUrl = httpUc.getHeaderField("Location");
				uc = openConnection(redirectUrl);
				// The buffer below is sized from this declared length; with none, the body is read
				// to its end.
				contentLength = uc.getContentLength();
			}
			catch (Exception e)
			{
				throw new IOException("Unable to get bytes from URL as: " + e.getMessage());
			}
		}

		InputStream raw = uc.getInputStream();
		InputStream in = new BufferedInputStream(raw);
		// A redirected response with no declared length (e.g. chunked) is read to its end
		if (contentLength == -1)
		{
			byte[] data = in.readAllBytes();
			in.close();
			return data;
		}
		byte[] data = new byte[contentLength];
		int bytesRead = 0;
		int offset = 0;
		// Reads until the declared length is filled or the stream ends. A 1000-byte body arriving
		// as 600 then 400 bytes fills the buffer, while an early end leaves offset short and
		// throws below.
		while (offset < contentLength)
		{
			bytesRead = in.read(data, offset, data.length - offset);
			if (bytesRead == -1) break;
			offset += bytesRead;
		}
		in.close();

		if (offset != contentLength)
		{
			throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
		}

		return data;
	}

	private static void verifyCrl(X509CRL crl, String crlLocation, X509Certificate issuerCert)
		throws Exception
	{
		// Check CRL hasn't expired
		if (crl.getNextUpdate().before(new Date()))
			throw new Exception("CRL '" + crlLocation + "' was loaded OK but it has expired");
		try
		{
			// The signature is checked only after the expiry check passes. Any verification
			// failure is replaced by a message naming the issuer DN and its serial number in hex.
			crl.verify(issuerCert.getPublicKey());
		}
		catch (Exception e)
		{
			throw new Exception("CRL was loaded OK but the signature on the CRL failed to verify against the provided certificate. " +
				"CRL from: " + crlLocation + ". Issuer Cert: DN [" + issuerCert.getSubjectX500Principal().getName() +
				"], Serial (hex) [" + issuerCert.getSerialNumber().toString(16) + "]");
		}
	}

	public static X509CRL getCrlFromFile(String crlFilename, X509Certificate issuer) throws Exception
	{
		X509CRL crl = null;
		try
		{
			// check the file exists
			File f = new File(crlFilename);
			if (!f.isFile()) throw new Exception("The CRL filename specified: " + crlFilename + " does not exist.");

			byte[] crlBytes = readFileBytes(crlFilename, 5000);
			// A file that exists but cannot be read within five seconds returns null without
			// verification, so callers receive a null CRL.
			if (crlBytes == null) return null;
			crl = getCrlFromBytes(crlBytes);
		}
		catch (Exception e)
		{
			throw new Exception("Failed to load the CRL from " + crlFilename + ". Error: " + e.getMessage());
		}

		// Verification sits outside the try, so its expiry and signature errors reach the caller
		// unwrapped, without the "Failed to load" prefix.
		verifyCrl(crl, crlFilename, issuer);
		KLogger.WriteTextLog("Loaded CRL from " + crlFilename + " OK", KLogger.LOG_LEVEL_INFO);
		return crl;
	}

	public static X509CRL getCrlFromUrl(String url, X509Certificate issuer) throws Exception
	{
		byte[] newCrlBytes = null;
		X509CRL crl = null;
		try
		{
			newCrlBytes = getBytesFromUrl(url);
			crl = getCrlFromBytes(newCrlBytes);
		}
		catch (Exception we)
		{
			// Download failures and parse failures are both reported as a download failure
			// carrying the underlying message.
			throw new Exception("Failed to download the CRL from " + url + ". Error: " + we.getMessage());
		}

		verifyCrl(crl, url, issuer);
		KLogger.WriteTextLog("Loaded CRL from " + url + " OK", KLogger.LOG_LEVEL_INFO);
		return crl;
	}
}
