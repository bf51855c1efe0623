package com.misario.pki.certman.service;

import com.misario.pki.certman.model.scep.ScepSecret;
import com.misario.pki.certman.model.scep.api.ScepSecretApi;
import com.misario.pki.certman.repositories.ScepSecretRepository;
import com.misario.pki.certman.security.Crypto;

import java.time.Instant;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ScepSecretService {


    private final ScepSecretRepository scepSecretRepository;

    public ScepSecretService(ScepSecretRepository scepSecretRepository) {
        this.scepSecretRepository = scepSecretRepository;
    }


    public List<ScepSecretApi> getAllSecrets(String scepId) {
        return this.scepSecretRepository.findAllByScepId(scepId).stream()
                .map(this::populateToApi)
                .toList();
    }


    /**
     * An unknown id gives 422, not 404.
     */
    public ScepSecretApi getSecret(String id) {
        return this.scepSecretRepository.findById(id)
                .map(this::populateToApi)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no SCEP secret with ID " + id));
    }


    /**
     * Null or whitespace-only secrets are rejected with 400 before anything is built. Only the
     * output of HashSecret is stored, never the submitted text.
     */
    public ScepSecretApi addSecret(String scepId, ScepSecretApi scepSecretApi) {

        // Check entry is valid
        if (scepSecretApi.getSecret() == null || scepSecretApi.getSecret().isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "SCEP secret cannot be blank");
        }

        ScepSecret secret = new ScepSecret();
        secret.setScepId(scepId);
        secret.setCreatedAt(Instant.now());

        // Hash secret. Any hashing failure becomes a 500, so nothing is saved.
        secret.setHashedSecret(HashSecret(scepSecretApi.getSecret()));

        return this.populateToApi(this.scepSecretRepository.save(secret));
    }

    public void deleteSecret(String id) {
        this.scepSecretRepository.deleteById(id);
    }

    public void deleteAllSecretsByScepId(String scepId) {
        this.scepSecretRepository.deleteAllByScepId(scepId);
    }

    /**
     * Returns silently on a match and throws 404 otherwise. The value from
     * scepSecretApi.getSecret() is hashed as addSecret hashes it and compared against the stored
     * hashed column.
     */
    public void validateSecret(String scepId, ScepSecretApi scepSecretApi) {
        // Check secret matches
        if (!scepSecretRepository.existsByScepIdAndHashedSecret(scepId, HashSecret(scepSecretApi.getSecret()))) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no SCEP secret matching the details given");
        }
    }

    /**
     * Sets the last-used time and adds one to the use count. If nothing matches, the 404 is thrown
     * before any change is made.
     */
    public void markSecretAsUsed(String scepId, ScepSecretApi scepSecretApi) {
        ScepSecret secret = scepSecretRepository.findByScepIdAndHashedSecret(scepId, HashSecret(scepSecretApi.getSecret()))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no SCEP secret matching the details given"));

        secret.setLastUsedAt(Instant.now());
        secret.setTimesUsed(secret.getTimesUsed() + 1);

        this.scepSecretRepository.save(secret);
    }

    /**
     * The stored form of a secret (SHA-256, Base64); a null secret stays null and so matches nothing.
     */
    private static String HashSecret(String secret) {
        try {
            return secret == null ? null : Crypto.HashSha256StringToBase64(secret);
        } catch (Exception ex) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Error hashing SCEP secret", ex);
        }
    }

    /**
     * Copies only the id, timestamps and use count, so the hash is never returned.
     */
    private ScepSecretApi populateToApi(ScepSecret scepSecret) {
        ScepSecretApi api = new ScepSecretApi();
        api.setId(scepSecret.getId());
        api.setCreatedAt(scepSecret.getCreatedAt());
        api.setLastUsedAt(scepSecret.getLastUsedAt());
        api.setTimesUsed(scepSecret.getTimesUsed());
        return api;
    }

}
