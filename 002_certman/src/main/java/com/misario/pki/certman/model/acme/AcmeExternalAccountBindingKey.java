/*
 * Stores an external account binding key in the acmeexternalaccountbinding collection, with Lombok
 * accessors and a no-argument constructor for Spring Data mapping.
 */
package com.misario.pki.certman.model.acme;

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
    /**
     * kid is the document id, so a second key saved with the same kid overwrites the first.
     */
    @Id
    private String kid;
    private Date creationDate;
    private String creationDateStr;
    private String alias;
    private String acmeServiceId;
    private String userId;
    private String algorithm;
    private String encryptedKey;
}
