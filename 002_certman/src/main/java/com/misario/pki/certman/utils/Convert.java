/*
 * Turns Base64 text into bytes and back with the JDK's basic codec, and turns a dotted IPv4
 * address into a long whose numeric order matches address order.
 */
package com.misario.pki.certman.utils;

import java.util.Base64;

/**
 * Conversions between binary data and its text forms, and of IPv4 addresses to numbers.
 */
public class Convert
{
    public static byte[] B64StringToBytes(String b64Data)
    {
        return Base64.getDecoder().decode(b64Data);
    }

    public static String ToBase64String(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * "10.1.2.3" gives 10*2^24 + 1*2^16 + 2*2^8 + 3, so addresses compare in numeric order.
     * Anything but a dotted IPv4 address throws.
     */
    public static long IpToLong(String ip)
    {
        // split drops trailing empty pieces, so "1.2.3." yields three parts and fails the count
        // below.
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4)
        {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }

        long result = 0;
        for (String octet : octets)
        {
            // An empty or non-numeric octet, as in "1..2.3", makes parseInt throw
            // NumberFormatException, which is itself an IllegalArgumentException.
            int value = Integer.parseInt(octet);
            if (value < 0 || value > 255)
            {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            result = (result << 8) | value;
        }
        return result;
    }
}
