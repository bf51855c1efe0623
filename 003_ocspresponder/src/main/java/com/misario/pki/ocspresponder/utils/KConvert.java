package com.misario.pki.ocspresponder.utils;

/**
 * The base64 and hex helpers of the EzSign library, under the name this package calls.
 */
public class KConvert extends com.misario.ezsign.utils.KConvert
{
}
