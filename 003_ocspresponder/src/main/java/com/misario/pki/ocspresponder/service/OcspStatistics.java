/*
 * Holds process-wide counters for requests and for error, malformed-request, signature-required
 * and unauthorised responses; LongAdder lets many threads increment them without locking.
 */
package com.misario.pki.ocspresponder.service;

import java.util.concurrent.atomic.LongAdder;

public class OcspStatistics {

    public static LongAdder NumErrorResponses = new LongAdder();
    public static LongAdder NumMalformedRequestResponses = new LongAdder();
    public static LongAdder NumSignatureRequiredResponses = new LongAdder();
    public static LongAdder NumUnauthorisedResponses = new LongAdder();
    public static LongAdder NumRequests = new LongAdder ();
}
