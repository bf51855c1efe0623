/*
 * Same fields as DigiCertCA, but stored in the deletedcertissuers collection instead.
 */
package com.misario.pki.certman.model.ca.digicert;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "deletedcertissuers")
public class DeletedDigiCertCA extends DigiCertCA {

}
