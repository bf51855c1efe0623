/*
 * Maps an ACME account record to the MongoDB collection acmeaccounts; Lombok generates the
 * accessors and the no-argument constructor that Spring Data uses to build and fill instances.
 */
package com.misario.pki.certman.model.acme;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "acmeaccounts")
@Getter
@Setter
@NoArgsConstructor
public class AcmeAccount {
    /**
     * kid is the document id, so saving an account whose kid already exists replaces the stored
     * record.
     */
    @Id
    private String kid;
    private String alias;
    private String acmeServiceId;
    private String status;
    private String[] contact;
    private boolean termsOfServiceAgreed;
    private String orders;
    private Date createdAt;
    private String createdAtStr;
    private String initialIp;

    private String alg;
    private String kty;
    private String n;
    private String e;

    /* ECDSA */
    private String x;
    private String y;
    private String crv;

    private String jwkHash;
}
