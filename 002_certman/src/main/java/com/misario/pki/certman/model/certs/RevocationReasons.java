/*
 * Fixed list of revocation reason texts whose positions give their RFC 5280 numeric codes.
 */
package com.misario.pki.certman.model.certs;

import java.util.ArrayList;
import java.util.List;

/**
 * The reason texts are lower case with spaces, such as "key compromise", rather than the
 * camel-case X.509 names.
 */
public class RevocationReasons {

  //Revocation reasons as per RFC5280

  public static final String UNSPECIFIED              = "unspecified";
  public static final String KEY_COMPROMISE           = "key compromise";
  public static final String CA_COMPROMISE            = "ca compromise";
  public static final String AFFILIATION_CHANGED      = "affiliation changed";
  public static final String SUPERSEDED               = "superseded";
  public static final String CESSATION_OF_OPERATION   = "cessation of operation";

  /** The text is "hold" (X.509 name "certificateHold"). */
  public static final String CERTIFICATE_HOLD         = "hold";

  /**
   * Each reason's index in this list equals its RFC 5280 code, from 0 to 6 (CertUtils.RevocationReasonIdFromString),
   * so keep the order aligned when adding entries.
   */
  static ArrayList<String> reasons = new ArrayList<String>()
  {{
    this.add(UNSPECIFIED);
    this.add(KEY_COMPROMISE);
    this.add(CA_COMPROMISE);
    this.add(AFFILIATION_CHANGED);
    this.add(SUPERSEDED);
    this.add(CESSATION_OF_OPERATION);
    this.add(CERTIFICATE_HOLD);
  }};

  public static List<String> get()
  {
    // indexOf on the returned list gives the code: indexOf("superseded") is 4 and indexOf("hold")
    // is 6. A text not in the list gives -1, and RFC 5280 codes 8 to 10 have no entry.
    return reasons;
  }
}
