/*
 * A mutable Lombok bean filled field by field; status is an int, so a status never set reads as 0.
 */
package com.misario.pki.acme.model.error;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of an ACME problem response (RFC 8555 section 6.7, RFC 7807 members).
 */
@Getter
@Setter
@NoArgsConstructor
public class ProblemDocument {
    private String type;
    private String title;
    private int status;
    private String detail;
    private String instance;
    private String acmeError;
}
