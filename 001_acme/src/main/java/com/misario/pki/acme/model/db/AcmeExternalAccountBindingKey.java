/*
 * Stores an external account binding key in the acmeexternalaccountbinding collection, with its
 * kid as the document id.
 */
package com.misario.pki.acme.model.db;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "acmeexternalaccountbinding")
@Getter
@Setter
@NoArgsConstructor
public class AcmeExternalAccountBindingKey {

    @Id
    private String kid;
    /**
     * The creation time is kept both as a Date and as a separate string, and nothing here keeps
     * the two in step.
     */
    private Date creationDate;
    private String creationDateStr;
    private String alias;
    private String acmeServiceId;

    private String userId;
    private String algorithm;
    private String encryptedKey;

}
