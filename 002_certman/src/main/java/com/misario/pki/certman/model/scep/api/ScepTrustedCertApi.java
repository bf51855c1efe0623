/*
 * Bean exposing a trusted certificate's id, certificate text, DN and fingerprint through Lombok
 * accessors.
 */
package com.misario.pki.certman.model.scep.api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScepTrustedCertApi {
    private String id;
    private String certificate;
    private String certificateDn;
    private String fingerprint;
}
