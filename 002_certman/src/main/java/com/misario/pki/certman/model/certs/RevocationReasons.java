package com.misario.pki.certman.model.certs;

import java.util.ArrayList;
import java.util.List;

public class RevocationReasons {

  //Revocation reasons as per RFC5280

  public static final String UNSPECIFIED              = "unspecified";
  public static final int UNSPECIFIED_INT             = 0;

  public static final String KEY_COMPROMISE           = "key compromise";
  public static final int KEY_COMPROMISE_INT          = 1;

  public static final String CA_COMPROMISE            = "ca compromise";
  public static final int CA_COMPROMISE_INT           = 2;

  public static final String AFFILIATION_CHANGED      = "affiliation changed";
  public static final int AFFILIATION_CHANGED_INT     = 3;

  public static final String SUPERSEDED               = "superseded";
  public static final int SUPERSEDED_INT              = 4;

  public static final String CESSATION_OF_OPERATION   = "cessation of operation";
  public static final int CESSATION_OF_OPERATION_INT  = 5;

  /**
   * The matching text is "hold", and callers must send exactly that.
   */
  public static final String CERTIFICATE_HOLD         = "hold";
  public static final int CERTIFICATE_HOLD_INT        = 6;

  /**
   * Each reason's index in this list equals its _INT code, from 0 to 6, so keep the order aligned
   * when adding entries.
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
    return reasons;
  }

  /**
   * Matching is exact and case-sensitive. Null or unrecognised text maps to 0, the same as
   * "unspecified".
   */
  public static int ReasonAsInt(String reason)
  {
    if (reason == null)
    {
      return UNSPECIFIED_INT;
    }

    switch (reason) {
      case UNSPECIFIED:          return UNSPECIFIED_INT;
      case KEY_COMPROMISE:       return KEY_COMPROMISE_INT;
      case CA_COMPROMISE:        return CA_COMPROMISE_INT;
      case AFFILIATION_CHANGED:  return AFFILIATION_CHANGED_INT;
      case SUPERSEDED:           return SUPERSEDED_INT;
      case CESSATION_OF_OPERATION:return CESSATION_OF_OPERATION_INT;
      case CERTIFICATE_HOLD:     return CERTIFICATE_HOLD_INT;
      default:                    return UNSPECIFIED_INT;
    }

  }
}
