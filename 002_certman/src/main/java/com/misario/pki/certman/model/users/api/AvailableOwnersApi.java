/*
 * A plain id and username pair; Lombok's equals and hashCode use both mutable fields, so neither
 * should change while it sits in a set.
 */
package com.misario.pki.certman.model.users.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Kept in a HashSet by CertificateService, so equal id and username count as one owner.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class AvailableOwnersApi {
    private String id;
    private String username;
}
