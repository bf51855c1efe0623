/*
 * Static helpers for copying bean properties, checking strings, producing JSON, making random
 * digit strings and matching IP addresses. The copy helpers build a list of properties to skip
 * from the source's null values (and, in one of them, its empty strings) and pass it to Spring's
 * BeanUtils.copyProperties as the ignore list. The IP helpers work on comma-separated allow lists
 * whose entries are a single address, a low-high range or an address with * wildcards. ValidIpList
 * checks the syntax of such a list, and IpMatchesAllowedList tests one address against it,
 * returning quietly on a match and throwing CertManException otherwise.
 */
package com.misario.pki.certman.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.CharMatcher;
import com.misario.pki.certman.CertManException;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * *******************************************************
 *  Data Handling Utilities
 * *******************************************************
 *
 */
public class DataUtils
{

    public static String[] getEmptyPropertyNames(Object source) {
        final BeanWrapper src = new BeanWrapperImpl(source);
        // Property reads that throw are swallowed, so an unreadable property is not counted as
        // empty.
        PropertyDescriptor[] pds = src.getPropertyDescriptors();

        Set<String> emptyNames = new HashSet<String>();
        for(PropertyDescriptor pd : pds) {
            try {
                Object srcValue = src.getPropertyValue(pd.getName());
                // A String counts as empty when its length is zero; any other value counts only
                // when it is null.
                if (srcValue instanceof String) {
                    String val = (String)srcValue;
                    if (val == null || val.length() == 0)
                        emptyNames.add(pd.getName());
                } else {
                    if (srcValue == null)
                        emptyNames.add(pd.getName());
                }

            } catch (Exception ignored) {}
        }
        String[] result = new String[emptyNames.size()];
        return emptyNames.toArray(result);
    }

    public static String StringArrToString(String[] stringArray)
    {
        if(stringArray == null || stringArray.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (String str:stringArray) {
            sb.append(str).append(", ");
        }
        // Drops the trailing ", ", so {"a","b"} becomes "a, b".
        return sb.substring(0, sb.length() - 2);
    }
    
    
    /* This will copy the data from one object to another ignoring any NULL or empty string properties
     * Useful for objects which are received partially populated i.e. from a RestAPI update
     */
    public static void CopyNonNullProperties(Object from, Object to)
    {
        // The target keeps its value wherever the source has null or "", so an empty string can
        // never clear a field this way.
        BeanUtils.copyProperties(
                from, to, getEmptyPropertyNames(from));
    }

    public static void CopyOnlyNonNullProperties(Object from, Object to)
    {
        final BeanWrapper src = new BeanWrapperImpl(from);

        // Unlike CopyNonNullProperties, only nulls are skipped, so an empty string in the source
        // does overwrite the target.
        String[] nullProperties = Arrays.stream(src.getPropertyDescriptors())
                .map(FeatureDescriptor::getName)
                .filter(name -> {
                    try {
                        return src.getPropertyValue(name) == null;
                    } catch (Exception e) {}
                    // A property whose getter throws is left off the ignore list.
                    return false;
                })
                .toArray(String[]::new);

        BeanUtils.copyProperties(
                from, to, nullProperties);
    }
    
    public static boolean AllItemsInList(List<String> allItems, List<String> inThisList)
    {
        for(String s : allItems)
        {
            // Compares without regard to case. An empty allItems returns true.
            if (!inThisList.stream().anyMatch((x) -> x.equalsIgnoreCase(s)))
                return false;
        } 
        return true;
    }
          
    public static String ObjectToJsonString(Object o)
    {
        try
        {
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            return ow.writeValueAsString(o);  
        } 
        catch(Exception ex)
        {
            // Any serialisation failure yields an empty string instead of an exception.
            return "";
        }
    }
    
    /**
     * Creates a sequence of length <code>length</code> containing only numeric chars
     * e.g. 164523
     * 
     * @param length
     * @return numeric string of length character length
     */
    public static String GetRandomNumberString(int length) 
    {
        String AlphaNumericString = "0123456789";
  
        StringBuilder sb = new StringBuilder(length);
        SecureRandom random = new SecureRandom();
  
        // Each digit is drawn on its own and leading zeros are allowed, so length 3 may give
        // "007". Length 0 gives "".
        for(int i = 0; i < length; i++) {
  
            // generate random index number
            int index = random.nextInt(AlphaNumericString.length());    
            // get character specified by index
            // from the string
            sb.append(AlphaNumericString.charAt(index));
        }
        return sb.toString();
    }

    public static boolean StringIsASCII(String str) {
        return CharMatcher.ascii().matchesAllOf(str);
    }

    public static boolean StrIsEmpty(String val) {
        return val == null || val.isEmpty();
    }

    public static boolean IpAddressesAreEqual(String ipAddress1, String ipAddress2)
    {
        try {
            // getByName also resolves host names, so two names that resolve to the same address
            // compare equal. Any lookup failure makes them unequal.
            InetAddress addr1 = InetAddress.getByName(ipAddress1);
            InetAddress addr2 = InetAddress.getByName(ipAddress2);
            return addr1.equals(addr2);
        }
        catch (Exception ex) { return false; }
    }

    public static void ValidIpAddress(String ipAddress) throws Exception {
        try {
            // Spaces are stripped before parsing. Any failure, including a null input, is rethrown
            // as a plain Exception naming the address.
            ipAddress = ipAddress.replaceAll(" ", "");
            InetAddress address = InetAddress.getByName(ipAddress);
            if(address instanceof Inet6Address)
                InetAddressUtils.isIPv6Address(ipAddress);
            else if (address instanceof Inet4Address)
                InetAddressUtils.isIPv4Address(ipAddress);
        }
        catch (Exception ex) {
            throw new Exception("IP Address: " + ipAddress + " is not a valid IPv4 or IPv6 address");
        }
    }

    public static boolean ValidIpList(String ipWhiteList) {
        if(ipWhiteList == null || ipWhiteList.isEmpty())
            return true;

        try {
            String[] ipList = ipWhiteList.split(",");
            for (String s : ipList) {
                // replace the '*' wildcard as they will make it unparseable

                s = s.replaceAll("\\*", "0");

                if (s.contains("-")) {
                    String[] range = s.split("-");
                    ValidIpAddress(range[0]);
                    ValidIpAddress(range[1]);
                } else {
                    ValidIpAddress(s);
                }
            }
        }
        catch (Exception ex) {
            // One invalid entry makes the whole list invalid, while a null or empty list counts as
            // valid.
            return false;
        }
        return true;
    }

    public static void IpMatchesAllowedList(String testIp, String allowedIps) throws CertManException {
        // A null or empty allow list lets every address through.
        if(allowedIps == null || allowedIps.length() == 0) {
            return;
        }

        try
        {
            // Spaces are removed as ValidIpList does, so "a, b" matches like "a,b"
            String[] ipWhiteList = allowedIps.replaceAll(" ", "").split(",");
            for(String s:ipWhiteList)
            {

                // check for value in a specific range range
                if(s.contains("-"))
                {
                    String[] range = s.split("-");
                    // When the address's numeric value lies between the two ends it matches.
                    // Otherwise the entry goes on to the wildcard and exact checks below.
                    long lowIp = Convert.IpToLong(range[0]);
                    long highIp = Convert.IpToLong(range[1]);

                    long ip = Convert.IpToLong(testIp);

                    if(ip >= lowIp && ip <= highIp) return;
                }

                if (s.contains("*")) {
                    String[] allowedOctets = s.split("\\.|:");
                    String[] ipOctets = testIp.split("\\.|:");

                    if (allowedOctets.length == ipOctets.length) {
                        boolean matched = true;

                        for (int i = 0; i < allowedOctets.length; i++) {
                            if (allowedOctets[i].equals("*")) {
                                // ok
                            }
                            else {
                                if (!ipOctets[i].equals(allowedOctets[i])) {
                                    matched = false;
                                }
                            }
                        }

                        if (matched) {
                            return;
                        }
                    }
                }

                // The exact check compares parsed addresses, so different spellings of the same
                // IPv6 address still match.
                if(IpAddressesAreEqual(s, testIp)) {
                    return;
                }
            }
            // Reached only when no entry matched.
            throw new CertManException("The IP address: " + testIp + " did not match against the allowed range: " + allowedIps);
        }
        catch (CertManException ce) { throw ce; }
        catch (Exception ex)
        {
            // Other failures, such as an unparseable range end, become CertManException, so
            // callers handle a single exception type.
            throw new CertManException("There was an error when matching the IP address of: " + testIp + " to the allowed IP range: " + allowedIps + " Error: " + ex.getMessage());
        }
    }

    public static Boolean FalseIfNull(Boolean val) {
        if(val == null) {
            return false;
        }
        return val;
    }

    public static boolean StringInList(String str, String[] list, boolean ignoreCase) {
         // With ignoreCase set, a null str matches no entry, and the same holds with it unset.
         return Arrays.asList(list).stream().anyMatch(i -> ignoreCase ? i.equalsIgnoreCase(str) : i.equals(str));
    }

}
