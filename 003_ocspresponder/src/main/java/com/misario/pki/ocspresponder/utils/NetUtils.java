/*
 * Finds the machine's host name by running the hostname command. If that throws or exits non-zero,
 * it falls back to InetAddress, and returns an empty string when that also fails.
 */
package com.misario.pki.ocspresponder.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils
{
	public static String getHostName()
	{
		// Try hostname call for linux and windows
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder("hostname");
			Process process = processBuilder.start();
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
			{
				// Output lines are concatenated with no separator.
				buffer.append((line));
			}
			// The exit code is read only after all output has been drained.
			int returnValue = process.waitFor();
			br.close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			if (returnValue == 0) return buffer.toString();
		}
		catch (Exception e) { }

		// Fall back to the local host name
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return "";
		}
	}
}
