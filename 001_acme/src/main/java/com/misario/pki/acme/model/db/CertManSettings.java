/*
 * Stores application settings in the settings collection, including encryptionKeyUnderMaster and
 * the version number of that key.
 */
package com.misario.pki.acme.model.db;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "settings")
@Getter
@Setter
@NoArgsConstructor
public class CertManSettings {

    /**
     * New instances copy VERSION and ENCRYPTION_KEY_VERSION_1 as their defaults when constructed.
     * Because these are static, they are not stored in the document.
     */
    public static String VERSION = "1.0";

    public static int ENCRYPTION_KEY_VERSION_1 = 1;

    public static int ENCRYPTION_KEY_VERSION_2 = 2;

    @Id
    private String id;

    private String version = VERSION;

    private String encryptionKeyUnderMaster;

    private int encryptionKeyVersion = ENCRYPTION_KEY_VERSION_1;
}
