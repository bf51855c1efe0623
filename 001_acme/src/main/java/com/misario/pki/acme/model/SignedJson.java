/*
 * Binds a JSON body with protected, payload and signature members. The annotations keep those wire
 * names, which is needed because protected is a Java keyword.
 */
package com.misario.pki.acme.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SignedJson {

    @JsonProperty(value = "protected")
    private String protectedData;

    @JsonProperty(value = "payload")
    private String payloadData;

    @JsonProperty(value = "signature")
    private String signatureData;

}
