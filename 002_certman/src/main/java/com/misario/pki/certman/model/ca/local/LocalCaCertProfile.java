package com.misario.pki.certman.model.ca.local;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A certificate profile a local-CA issuer signs with. Only its existence is checked so far.
 */
@Document(collection = "localcaprofiles")
@Getter
@Setter
@NoArgsConstructor
public class LocalCaCertProfile {
    @Id
    private String id;
    private String name;
}
