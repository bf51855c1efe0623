/*
 * Plain class holding one private hostname, with no accessors or mapping.
 */
package com.misario.pki.acme.model.db;

public class AcmeValidationRecord {

    private String hostname;
}
