/*
 * Subclassing KeyStoreEntry lets a deleted store be saved in "deletedkeystores" with all its
 * fields, so only the collection and the extra timestamp differ.
 */
package com.misario.pki.certman.model.keystore;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A deleted key store kept for restoring: the same properties as KeyStoreEntry, plus the time it
 * was deleted, after which DeletedItemsExpiryService purges it.
 */
@Document(collection = "deletedkeystores")
public class DeletedKeyStoreEntry extends KeyStoreEntry {
    @Getter
    @Setter
    private Date deletedTime = new Date();
}
