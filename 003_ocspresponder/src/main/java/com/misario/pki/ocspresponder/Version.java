/*
 * Holds the version numbers and joins them into a dotted string, giving "2.2.0" here.
 */
package com.misario.pki.ocspresponder;

public class Version
{
	public static final int MAJOR_VERSION = 2;
	public static final int MINOR_VERSION = 2;
	public static final int REVISION_NUM = 0;

	public static String GetValue()
	{
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION_NUM;
	}
}
