/*
 * Creates, revokes and prunes stored API token records. addToken stores a record keyed by the
 * token's hash, revokeToken copies that hash into a revocation record, isTokenRevoked hashes an
 * incoming token to look it up, and cleanUpTokens deletes expired records together with their
 * revocations. The lookup only matches because addToken and isTokenRevoked hash with the same
 * Crypto call.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.RevokedApiToken;
import com.misario.pki.certman.repositories.ApiTokenRepository;
import com.misario.pki.certman.repositories.RevokedApiTokenRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.KLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API tokens are JWTs the server minted for a user. Only their SHA-256 hash is stored; a revoked
 * token's hash goes into revokedapitokens, which every API-token request is checked against.
 */
@Service
public class ApiTokenService {

    @Autowired
    ApiTokenRepository apiTokenRepository;

    @Autowired
    RevokedApiTokenRepository revokedApiTokenRepository;

    /**
     * The returned record also carries the clear token (getToken), which is not stored.
     */
    public ApiToken addToken(CertManUser user, String name, String jwt, Date expiry) throws Exception {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe; expiry is
        // formatted here, so it must not be null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiToken token = new ApiToken();
        token.setName(name);
        token.setCreatedOn(new Date());
        token.setCreatedOnStr(format.format(token.getCreatedOn()));
        token.setExpiry(expiry);
        token.setExpiryStr(format.format(expiry));
        token.setUsername(user.getUsername());
        token.setUserId(user.getId());
        token.setTokenHash(Crypto.HashSha256StringToBase64(jwt));

        ApiToken saved = apiTokenRepository.insert(token);
        // Set only after insert, so the clear token reaches the caller but is never written to the
        // database.
        saved.setToken(jwt);
        return saved;
    }

    /**
     * An unknown id is only logged.
     */
    public void revokeToken(String apiTokenId) {
        // A second revoke of the same id adds another record with the same hash, and
        // existsByTokenHash still answers true for it.
        apiTokenRepository.findById(apiTokenId).ifPresentOrElse(token -> {
            RevokedApiToken revoked = new RevokedApiToken();
            revoked.setRevokedTokenId(token.getId());
            revoked.setRevokeTime(new Date());
            revoked.setTokenHash(token.getTokenHash());
            revokedApiTokenRepository.insert(revoked);
            KLogger.Write("API token '" + token.getName() + "' of user '" + token.getUsername() + "' was revoked", KLogger.LOG_LEVEL_DEBUG);
        }, () -> KLogger.Write("Unable to revoke API token with ID " + apiTokenId + " as it does not exist", KLogger.LOG_LEVEL_WARN));
    }

    public boolean isTokenRevoked(String jwt) {
        try {
            return revokedApiTokenRepository.existsByTokenHash(Crypto.HashSha256StringToBase64(jwt));
        } catch (Exception e) {
            // A hashing failure counts as revoked, so the token is refused.
            return true;
        }
    }

    /**
     * Expired tokens fail the JWT check on their own, so their records and revocations are dropped.
     */
    public void cleanUpTokens() {
        Date now = new Date();
        for (ApiToken token : apiTokenRepository.findAll()) {
            // Records with no expiry are never pruned. Revocations are deleted first: if that
            // throws, the token record stays and a later run retries both.
            if (token.getExpiry() != null && token.getExpiry().before(now)) {
                revokedApiTokenRepository.deleteByRevokedTokenId(token.getId());
                apiTokenRepository.delete(token);
            }
        }
    }
}
