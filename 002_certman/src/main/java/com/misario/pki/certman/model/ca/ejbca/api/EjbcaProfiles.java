/*
 * Pair of a numeric id and a name, built in one call through the all-arguments constructor.
 */
package com.misario.pki.certman.model.ca.ejbca.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * An EJBCA profile or CA as listed by the web service.
 */
@Getter
@Setter
@AllArgsConstructor
public class EjbcaProfiles {
    private int id;
    private String name;
}
