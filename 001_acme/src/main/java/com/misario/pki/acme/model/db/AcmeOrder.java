/*
 * Persists an ACME order in acmeorders, tying an account kid to authorization ids, a finalize id,
 * identifiers, a validity window and a certificate id.
 */
package com.misario.pki.acme.model.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.pki.acme.model.AcmeIdentifier;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "acmeorders")
@Getter
@Setter
@NoArgsConstructor
public class AcmeOrder {

    /**
     * These static name constants are not stored as document fields. NOT_BEFORE_STR and
     * NOT_AFTER_STR match fields below, while RESOURCE_STR and CSR_STR match fields of
     * AcmeFinalize.
     */
    @JsonIgnore
    public static final String NOT_BEFORE_STR = "notBefore";

    @JsonIgnore
    public static final String NOT_AFTER_STR = "notAfter";

    @JsonIgnore
    public static final String IDENTIFIERS_STR = "identifiers";

    @JsonIgnore
    public static final String RESOURCE_STR = "resource";

    @JsonIgnore
    public static final String CSR_STR = "csr";

    @Id
    private String id;
    String accountKid;
    /**
     * status is a free string, and no allowed values are enforced here.
     */
    String status;
    Date expires;
    String[] authorizationIds;
    String finalizeId;
    AcmeIdentifier[] identifiers;
    Date notBefore;
    Date notAfter;
    String certId;
}
