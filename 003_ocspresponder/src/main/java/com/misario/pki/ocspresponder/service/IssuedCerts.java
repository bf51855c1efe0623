/*
 * In-memory index of issued serial numbers, shared by all threads through one static multimap.
 * AddCerts loads stored records into it, and WasIssued reports whether a serial number was issued
 * by a given local CA.
 */
package com.misario.pki.ocspresponder.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.misario.pki.ocspresponder.model.IssuedSerialNumbers;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

public class IssuedCerts
{
    /**
     * One serial number can map to several local CA IDs; a repeated pair is stored again as a
     * separate entry.
     */
    static Multimap<BigInteger, String> issuedCerts = ArrayListMultimap.create();


    public static void AddCerts(List<IssuedSerialNumbers> certs)
    {
        for(IssuedSerialNumbers c : certs)
        {
            // The lock is taken per record, so lookups can run between records during a large
            // load.
            synchronized (issuedCerts)
            {
                issuedCerts.put(c.getSerialNumber(), c.getLocalCaConfigId());
            }
        }
    }

    public static boolean WasIssued(String localCaId, BigInteger serialNumber)
    {
        synchronized (issuedCerts)
        {
            // Multimap.get gives an empty collection for an unknown serial, so the loop is skipped
            // and the method returns false.
            Collection<String> localCaIds = issuedCerts.get(serialNumber);

            for(String id : localCaIds)
            {
                if(id.compareTo(localCaId) == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
