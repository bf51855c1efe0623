/*
 * Request body carrying a certificate's id and an array of extra email addresses.
 */
package com.misario.pki.certman.model.certs.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UpdateCertExtraEmailsApi {
    private String id;
    private String[] extraEmails;
}
