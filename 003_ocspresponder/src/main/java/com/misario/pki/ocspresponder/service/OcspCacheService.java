/*
 * getCachedResponse returns null for any input, and addResponseToCache does nothing.
 */
package com.misario.pki.ocspresponder.service;

import java.util.List;

import org.bouncycastle.cert.ocsp.CertificateID;

public class OcspCacheService
{

    public static byte[] getCachedResponse(List<CertificateID> certIds)
    {
        return null;
    }

    public static void addResponseToCache()
    {
    }

}
