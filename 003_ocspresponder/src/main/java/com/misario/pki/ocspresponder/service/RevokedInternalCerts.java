/*
 * Caches revoked certificates in memory, keyed by serial number, in one static multimap that
 * AddCerts fills and GetRevokedInfo reads, both synchronizing on it. A serial can hold several
 * records, one per CA config. AddCerts also tracks the newest revocation date, which
 * LastRevokedDate returns.
 */
package com.misario.pki.ocspresponder.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.misario.pki.ocspresponder.model.RevokedCert;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.CRLReason;

public class RevokedInternalCerts {

	static Multimap<BigInteger, RevokedCert> revokedCerts = ArrayListMultimap.create();
	static boolean loaded = false;
	static Date lastRevocationDate = null;

	public static boolean Loaded() {

		return loaded;
	}

	public static void AddCerts(List<RevokedCert> certs) {
		for (RevokedCert c : certs) {
			if (lastRevocationDate == null) {
				lastRevocationDate = c.getDateRevoked();
			} else if (c.getDateRevoked().compareTo(lastRevocationDate) > 0) {
				lastRevocationDate = c.getDateRevoked();
			}

			// Serial numbers arrive as hex text, so "1A" becomes the key 26; a non-hex string
			// throws NumberFormatException and the rest of the batch is not added.
			BigInteger keySerial = new BigInteger(c.getSerialNumber(), 16);

			synchronized (revokedCerts) {
				// The poll reads the newest date again: a serial already held for this CA is skipped
				if (GetRevokedInfo(c.getLocalCaConfigId(), keySerial) == null) {
					revokedCerts.put(keySerial, c);
				}
			}


		}

	}

	public static Date LastRevokedDate() {

		// Before any revocation is loaded, a fixed 1970 date is returned so that the first query
		// reaches back to 1970.
		if (lastRevocationDate == null) {
			Calendar myCal = java.util.Calendar.getInstance();
			myCal.set(java.util.Calendar.YEAR, 1970);
			myCal.set(java.util.Calendar.MONTH, 1);
			myCal.set(java.util.Calendar.DAY_OF_MONTH, 1);

			return myCal.getTime();
		}

		return lastRevocationDate;
	}

	public static RevokedInfo GetRevokedInfo(String localCaId, BigInteger serialNumber) {
		synchronized (revokedCerts) {
			// Guava's get returns an empty collection for an unknown serial, so that case falls
			// through to the null return; the CA config id is matched ignoring case.
			Collection<RevokedCert> certs = revokedCerts.get(serialNumber);

			for (RevokedCert c : certs) {
				if (c.getLocalCaConfigId().compareToIgnoreCase(localCaId) == 0) {
					return new RevokedInfo(
							new ASN1GeneralizedTime(c.getDateRevoked()),
							CRLReason.lookup(c.getReason()));
				}
			}
		}

		return null;
	}
}
