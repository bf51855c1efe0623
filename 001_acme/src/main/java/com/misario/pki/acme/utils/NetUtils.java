/*
 * Returns the machine's host name, first from the output of the hostname command and, if that
 * throws or exits non-zero, from InetAddress.getLocalHost(); an empty string means both attempts
 * failed.
 */
package com.misario.pki.acme.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

  public static String getHostName()
  {
    try {
      Process process = new ProcessBuilder("hostname").start();
      InputStreamReader isr = new InputStreamReader(process.getInputStream());
      BufferedReader br = new BufferedReader(isr);
      StringBuilder buffer = new StringBuilder();
      String line;
      // readLine drops line endings, so multi-line output is joined with no separators.
      while ((line = br.readLine()) != null) {
        buffer.append(line);
      }
      int returnValue = process.waitFor();
      if (returnValue == 0) {
        return buffer.toString();
      }
    } catch (Exception e) {
      // fall back to the local host lookup below
    }

    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "";
    }

  }


}
