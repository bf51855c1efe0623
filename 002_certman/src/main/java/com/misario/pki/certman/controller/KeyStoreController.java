/*
 * Routes key store administration to KeyStoreService, with no logic of its own. The add and update
 * routes read the key store type from the request body and pass it as a separate argument, so the
 * body decides which type applies. Deletion has a normal path and a forced path, chosen by a query
 * flag. Deleted entries can be listed and restored through the /deleted routes.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.service.KeyStoreService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin REST endpoints under /admin/keystores for the key stores that hold local CA keys. All work
 * is passed to KeyStoreService; the key store type is the entry's keyStoreType (SOFTWARE, PKCS11,
 * AZUREKEYVAULT or GOOGLEKMS).
 */
@RestController
@RequestMapping("/admin/keystores")
public class KeyStoreController {

    @Autowired
    KeyStoreService keyStoreService;

    @Operation(summary = "Get all key stores", hidden = false)
    @GetMapping("")
    public List<KeyStoreEntry> getAllKeyStores() {
        return keyStoreService.getAllKeyStores();
    }

    @Operation(summary = "Get a key store", hidden = false)
    @GetMapping("/{id}")
    public KeyStoreEntry getKeyStore(@PathVariable("id") String id) {
        return keyStoreService.getKeyStoreFromId(id);
    }

    @Operation(summary = "Add a key store", hidden = false)
    @PostMapping("/add")
    public KeyStoreEntry addKeyStore(@RequestBody KeyStoreEntry entry) {
        // The type argument is read from the same entry that is passed, so it always matches that
        // body's keyStoreType.
        return keyStoreService.addNewKeyStore(entry, entry.getKeyStoreType());
    }

    @Operation(summary = "Update a key store", hidden = false)
    @PatchMapping("/{id}")
    public KeyStoreEntry updateKeyStore(@PathVariable("id") String id, @RequestBody KeyStoreEntry updatedDetails) {
        return keyStoreService.updateKeyStore(id, updatedDetails, updatedDetails.getKeyStoreType());
    }

    @Operation(summary = "Delete a key store. With force it is neither checked for use by a local CA nor kept with the deleted key stores", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteKeyStore(@PathVariable("id") String id, @RequestParam(name = "force", defaultValue = "false") boolean force) {
        // force defaults to false, so a DELETE without the parameter takes the normal path, and
        // ?force=true selects the forced one.
        keyStoreService.deleteById(id, force);
    }

    @Operation(summary = "Get all deleted key stores", hidden = false)
    @GetMapping("/deleted")
    public List<DeletedKeyStoreEntry> getAllDeletedKeyStores() {
        return keyStoreService.getAllDeletedKeyStores();
    }

    @Operation(summary = "Restore a deleted key store", hidden = false)
    @PostMapping("/deleted/{id}/restore")
    public KeyStoreEntry restoreDeletedKeyStore(@PathVariable("id") String id) {
        // The path ID names a deleted key store, and the result comes back as an active
        // KeyStoreEntry.
        return keyStoreService.restoreDeletedKeyStore(id);
    }
}
