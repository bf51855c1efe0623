/*
 * Type and value pair, stored as the identifier of an AcmeAuthorization.
 */
package com.misario.pki.acme.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AcmeIdentifier {
    String type;
    String value;
}
