package com.misario.pki.ocspresponder.service;

public class OcspCacheService
{

    public static byte[] getCachedResponse()
    {
        return null;
    }

    public static void addResponseToCache()
    {
    }

}
