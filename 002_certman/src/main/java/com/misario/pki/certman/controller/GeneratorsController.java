package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.repositories.CsrGeneratorRepository;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Admin endpoints for CSR generator settings. They work directly on the repository and keep
 * generator names unique.
 */
@RestController
@RequestMapping("/admin/generators")
public class GeneratorsController {

    /**
     * Repository for generators operations.
     */
    @Autowired
    private CsrGeneratorRepository csrGenerator;

    /**
     * Adds a new CSR generator to the database
     * @param csrGenSettings the details of the new generator
     * @return New object with the ID set.
     */
    @Operation(summary = "Add a CSR generator", hidden = false)
    @PostMapping("/add")
    public CsrGeneratorSettings addNewCsrGenerator(@RequestBody CsrGeneratorSettings csrGenSettings) {
        // The name clash is checked before field validation, so a duplicate name gives 409 even
        // when other fields are also invalid.
        Optional<CsrGeneratorSettings> existingCsrGen = csrGenerator.findByName(csrGenSettings.getName());
        if (existingCsrGen.isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "There is a current CSR Generator with name " + csrGenSettings.getName() + ". Please choose a unique name");
        }

        // Validation may also change the settings: for ML-DSA the hash algorithm is overwritten
        // before the insert, so the stored value differs from the one submitted.
        checkFields(csrGenSettings);

        CsrGeneratorSettings gen = csrGenerator.insert(csrGenSettings);
        KLogger.Write("CSR Generator '" + gen.getName() + "' with ID " + gen.getId() + " was added", KLogger.LOG_LEVEL_INFO);
        return gen;
    }

    /**
     * Checks that a field is populated
     * @param field value to check
     * @param fieldName Name of the field for the error message if required
     * @throws ResponseStatusException If field is not populated
     */
    private void checkField(String field, String fieldName) throws ResponseStatusException
    {
        // Whitespace-only values count as missing.
        if ((field == null) || (field.trim().length() == 0))
        {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The field: " + fieldName + " is required");
        }
    }

    /**
     * Checks that the fields of a new or updated generator are all valid
     * @param setts settings of the new generator, or the merged settings of an updated one
     * @throws ResponseStatusException If any field fails the validation
     */
    private void checkFields(CsrGeneratorSettings setts) throws ResponseStatusException
    {
        checkField(setts.getName(), "name");
        // This check must come before alg is read below; it guarantees alg is non-null for
        // compareTo.
        checkField(setts.getSignatureAlgorithm(), "signatureAlgorithm");
        String alg = setts.getSignatureAlgorithm();
        // The match is exact and case-sensitive, so "rsa" or "Ecdsa" fall through to the rejection
        // below.
        if (alg.compareTo("RSA") == 0)
        {
            checkField(setts.getKeySize(), "keySize");
            checkField(setts.getHashAlgorithm(), "hashAlgorithm");
        }
        else if (alg.compareTo("ECDSA") == 0)
        {
            // ECDSA needs a curve name instead of a key size; keySize is not checked here.
            checkField(setts.getEllipticCurveName(), "ellipticCurveName");
            checkField(setts.getHashAlgorithm(), "hashAlgorithm");
        }
        else if ((alg.compareTo("ML-DSA-44") == 0) || (alg.compareTo("ML-DSA-65") == 0) || (alg.compareTo("ML-DSA-87") == 0))
        {
            // ML-DSA always uses SHA-512 here, whatever hash algorithm was supplied
            setts.setHashAlgorithm("SHA-512");
        }
        else
        {
            // Any other algorithm is rejected before insert, so nothing is stored.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "signatureAlgorithm can only be RSA, ECDSA, ML-DSA-44, ML-DSA-65 or ML-DSA-87");
        }
    }

    /**
     * Applies the provided updates to the settings
     * @param csrGenWithUpdates The new settings to apply
     * @param csrGenToUpdate The settings saved in the database
     * @return Merged with csrGenWithUpdates updating the database entry csrGenToUpdate
     */
    private CsrGeneratorSettings updateChangedFields(CsrGeneratorSettings csrGenWithUpdates, CsrGeneratorSettings csrGenToUpdate)
    {
        // A name match is allowed only when it is the generator being updated; IDs are compared
        // ignoring case. Re-sending a generator's own name therefore does not trigger 409.
        Optional<CsrGeneratorSettings> existingCsrGen = csrGenerator.findByName(csrGenWithUpdates.getName());
        if (existingCsrGen.isPresent() && (existingCsrGen.get().getId().compareToIgnoreCase(csrGenToUpdate.getId()) != 0)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "There is a CSR Generator with name " + csrGenWithUpdates.getName() + ". Please choose a unique name");
        }

        // Null or empty fields leave the stored value unchanged, so a PATCH cannot clear a field,
        // only replace it.
        if ((csrGenWithUpdates.getName() != null) && (!csrGenWithUpdates.getName().isEmpty()))
            csrGenToUpdate.setName(csrGenWithUpdates.getName());

        if ((csrGenWithUpdates.getEllipticCurveName() != null) && (!csrGenWithUpdates.getEllipticCurveName().isEmpty()))
            csrGenToUpdate.setEllipticCurveName(csrGenWithUpdates.getEllipticCurveName());

        if ((csrGenWithUpdates.getHashAlgorithm() != null) && (!csrGenWithUpdates.getHashAlgorithm().isEmpty()))
            csrGenToUpdate.setHashAlgorithm(csrGenWithUpdates.getHashAlgorithm());

        if ((csrGenWithUpdates.getKeySize() != null) && (!csrGenWithUpdates.getKeySize().isEmpty()))
            csrGenToUpdate.setKeySize(csrGenWithUpdates.getKeySize());

        if ((csrGenWithUpdates.getSignatureAlgorithm() != null) && (!csrGenWithUpdates.getSignatureAlgorithm().isEmpty()))
            csrGenToUpdate.setSignatureAlgorithm(csrGenWithUpdates.getSignatureAlgorithm());

        // The merged settings are checked as a new generator's are
        checkFields(csrGenToUpdate);

        return csrGenToUpdate;
    }

    /**
     * Updates the generator settings
     * @param id id of the generator to update
     * @param csrGenSettingsWithUpdates the new settings
     * @return updated settings.
     */
    @Operation(summary = "Update a CSR generator", hidden = false)
    @PatchMapping("/{id}/update")
    public CsrGeneratorSettings updateCsrGenerator(@PathVariable("id") String id, @RequestBody CsrGeneratorSettings csrGenSettingsWithUpdates) {

        // A missing ID gives 404 before any merge or name check runs.
        Optional<CsrGeneratorSettings> csrGenSettingsToUpdate = csrGenerator.findById(id);
        if (csrGenSettingsToUpdate.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There are no CSR Generators with ID " + id);
        }
        else
        {
            CsrGeneratorSettings updatedCsrGenSettings = updateChangedFields(csrGenSettingsWithUpdates, csrGenSettingsToUpdate.get());
            // save writes the merged stored object, so fields absent from the request keep their
            // saved values.
            CsrGeneratorSettings gen = csrGenerator.save(updatedCsrGenSettings);
            KLogger.Write("CSR Generator '" + gen.getName() + "' with ID " + gen.getId() + " was updated", KLogger.LOG_LEVEL_INFO);
            return gen;
        }
    }

    /**
     * Gets the details of a CSR generator
     * @param id id of the generator to find
     * @return the details of the Generator
     */
    @Operation(summary = "Get a CSR generator given the ID", hidden = false)
    @GetMapping("/{id}")
    public Optional<CsrGeneratorSettings> getCsrGenerator(@PathVariable("id") String id) {

        Optional<CsrGeneratorSettings> csrGenSettings = csrGenerator.findById(id);
        if (csrGenSettings.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There are no CSR Generators with ID " + id);
        }

        return csrGenSettings;
    }

    /**
     * Deletes the given CSR generator from the database
     * @param id ID of the generator to delete
     */
    @Operation(summary = "Delete a CSR generator", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteCsrGenerator(@PathVariable("id") String id) {

        // The record is read before deletion so an unknown ID gets 404 and the name is still
        // available for the log line afterwards.
        Optional<CsrGeneratorSettings> csrGenSettings = csrGenerator.findById(id);
        if (csrGenSettings.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There are no CSR Generators with ID " + id);
        }

        csrGenerator.deleteById(id);
        KLogger.Write("CSR Generator '" + csrGenSettings.get().getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
    }

    /**
     * Gets all the CSR generators from the database
     * @return all generator settings
     */
    @Operation(summary = "Get all CSR generators", hidden = false)
    @GetMapping("")
    public List<CsrGeneratorSettings> getAllCsrGenerators() {
        // Returns every generator with no paging.
        return csrGenerator.findAll();
    }

}
