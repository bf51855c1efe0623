/*
 * Records a finalize request in acmefinalizes: the account kid, the CSR, and the identifiers and
 * authorization ids it covers.
 */
package com.misario.pki.acme.model.db;

import com.misario.pki.acme.model.AcmeIdentifier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "acmefinalizes")
@Getter
@Setter
@NoArgsConstructor
public class AcmeFinalize {

    @Id
    private String id;
    private String accountKid;
    private String resource;
    private String csr;
    /**
     * The two arrays are separate fields, with no enforced link in length or order.
     */
    private AcmeIdentifier[] identifiers;
    private String[] authorizationIds;
}
