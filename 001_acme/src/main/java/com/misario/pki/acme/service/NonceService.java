/*
 * Issues, checks and purges the per-alias replay nonces. getNewNonce stores a random base64url
 * value with its creation and expiry times; checkNonceIsValid finds the value, checks its age and
 * deletes it so it is accepted only once; removeExpiredNonces clears stored nonces whose expires
 * time has passed.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.model.db.AcmeNonce;
import com.misario.pki.acme.repositories.NonceRepository;
import com.misario.pki.acme.utils.Base64Url;
import com.misario.pki.acme.utils.DateUtils;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class NonceService {

    @Autowired
    AccountService accountService;

    @Autowired
    NonceRepository nonceRepository;

    @Autowired
    AcmeConfigService settings;

    SecureRandom randomGenerator = new SecureRandom();

    /**
     * Check that nonce time is valid
     * @param nonce
     * @return true if nonce is in time, false of not
     */
    boolean isNonceTimeValid(AcmeNonce nonce) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nonce.getCreatedAt());
        // Age is measured from createdAt plus the alias's current expiry setting, not from the
        // stored expires field; e.g. a nonce created at 12:00:00 with 300 seconds expires at
        // 12:05:00.
        calendar.add(Calendar.SECOND,settings.getNonceExpirySeconds(nonce.getAlias()));
        Date expiryDate = calendar.getTime();
        Date now = new Date();

        // The comparison is strictly after, so a nonce checked at exactly its expiry instant is
        // rejected.
        return expiryDate.after(now);
    }

    /**
     * Check nonce is valid
     * @param nonce String representation of nonce
     */
    public void checkNonceIsValid(String nonce) throws AcmeException {
        Optional<AcmeNonce> dbNonceOpt = nonceRepository.findAcmeNonceByNonce(nonce);

        if (!dbNonceOpt.isPresent()) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badNonce", "The NONCE provided does not match against any currently stored NONCE.");
        }

        AcmeNonce dbNonce = dbNonceOpt.get();

        if (!isNonceTimeValid(dbNonce)) {
            // An expired nonce is not deleted here; it stays stored until removeExpiredNonces
            // runs.
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badNonce", "The NONCE provided has expired. Timeout is " + settings.getNonceExpirySeconds(dbNonce.getAlias()) + " seconds.");
        }

        // Deleting only after both checks pass makes the nonce single use: a repeat of the same
        // value fails the lookup above.
        nonceRepository.delete(dbNonce);
    }


    /**
     * Create a new NONCE
     * @return New NONCE
     */
    public String getNewNonce(String alias) {
        // Length comes from the alias setting; e.g. 16 random bytes encode to 22 base64url
        // characters without padding.
        byte[] nonceBytes = new byte[settings.getNonceBytes(alias)];
        randomGenerator.nextBytes(nonceBytes);
        String nonceText = Base64Url.encodeToStringNoPadding(nonceBytes);

        AcmeNonce newNonce = new AcmeNonce();
        newNonce.setAlias(alias);
        newNonce.setNonce(nonceText);
        newNonce.setCreatedAt(new Date());
        // This stored expiry drives removeExpiredNonces, while checkNonceIsValid computes its own
        // from createdAt.
        newNonce.setExpires(DateUtils.NowPlusSeconds(settings.getNonceExpirySeconds(alias)));

        nonceRepository.save(newNonce);

        return nonceText;
    }

    /**
     * Remove the nonce
     * @param nonce
     */

    public void removeNonce(String nonce) {
        nonceRepository.deleteAcmeNonceByNonce(nonce);
    }

    /**
     * Delete any expires nonces
     */
    public void removeExpiredNonces() {
        List<AcmeNonce> expiredNonces = nonceRepository.findNonceByExpiresBefore(new Date());
        for(AcmeNonce nonce : expiredNonces) {
            nonceRepository.delete(nonce);
        }
    }
}
