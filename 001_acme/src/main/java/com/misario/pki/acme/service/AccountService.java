/*
 * Manages ACME accounts stored in MongoDB: it finds an account by kid or, failing that, by the
 * hash of its JWK, creates new accounts from a signed request's protected header and payload,
 * deactivates them, and renders them as JSON. It also checks an external account binding. The
 * binding's protected header names a stored key, which must belong to the same alias and to an
 * enabled user and must match the algorithm; the HMAC-SHA256 signature is then recomputed and
 * compared. Failures become AcmeException values that carry an ACME error URN and an HTTP status.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.model.db.AcmeAccount;
import com.misario.pki.acme.model.db.AcmeExternalAccountBindingKey;
import com.misario.pki.acme.model.db.CertManUser;
import com.misario.pki.acme.repositories.AccountsRepository;
import com.misario.pki.acme.repositories.ExternalAccountBindingKeyRepository;
import com.misario.pki.acme.repositories.LocalUserRepository;
import com.misario.pki.acme.utils.AcmeStatus;
import com.misario.pki.acme.utils.Crypto;
import com.misario.pki.acme.utils.DateUtils;
import com.misario.pki.acme.utils.JSON;
import com.misario.pki.acme.utils.JsonUtils;
import com.misario.pki.acme.utils.ListUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AccountService {

    /**
     * Backs every account lookup and save in this class.
     */
    @Autowired
    AccountsRepository accountsRepository;

    /**
     * Queried by id, using the kid from an external account binding's protected header.
     */
    @Autowired
    ExternalAccountBindingKeyRepository externalAccountBindingKeyRepository;

    /**
     * Resolves the user who owns an external account binding key.
     */
    @Autowired
    LocalUserRepository localUserRepository;

    @Autowired
    EmailService emailService;

    @Autowired
    AcmeConfigService acmeConfigService;

    /**
     * Exact match on the stored kid; the result is empty when no account has it.
     */
    public Optional<AcmeAccount> findByKid(String kid) {
        return accountsRepository.findAcmeAccountByKid(kid);
    }

    /**
     * Hashes the JWK with JsonUtils.GetJwkHash and looks that hash up in the repository.
     */
    public Optional<AcmeAccount> findByJwk(JSON jwkJson) {
        try {
            return accountsRepository.findAcmeAccountByJwkHash(JsonUtils.GetJwkHash(jwkJson));
        }
        catch (Exception e) {
            // Any exception, including one raised while hashing, becomes an empty result, so a key
            // that cannot be hashed reads as no account.
            return Optional.empty();
        }
    }

    /**
     * Persists the account and returns the instance given back by save, which callers use from
     * then on.
     */
    public AcmeAccount saveAccount(AcmeAccount account) {
        // The stored hash is set back unchanged; only setJwk computes it
        account.setJwkHash(account.getJwkHash());

        // And update
        return accountsRepository.save(account);
    }

    /**
     * Reads the payload's contact array into a String array, keeping the order; any failure while
     * reading it propagates to the caller.
     */
    public static String[] GetContacts(JSON payload) throws Exception {
        List<String> contacts = new ArrayList<>();
        JSON.Array arr = payload.get("contact").asArray();
        Iterator<JSON.Value> i = arr.iterator();
        while (i.hasNext()) {
            contacts.add(i.next().asString());
        }
        return ListUtils.ListToStringArray(contacts);
    }

    /**
     * The LinkedHashMap keeps the output keys in the order key, contact, initialIp, createdAt,
     * status, and createdAt is rendered as an ISO string through DateUtils.
     */
    public String getAccountAsJson(AcmeAccount account) {
        LinkedHashMap<String, Object> resp = new LinkedHashMap<>();
        resp.put("key",account.getJwkHashMap());
        resp.put("contact", account.getContact());
        resp.put("initialIp", account.getInitialIp());
        resp.put("createdAt",DateUtils.DateToIsoString(account.getCreatedAt()));
        resp.put("status", account.getStatus());
        return new JSONObject(resp).toJSONString();
    }

    /**
     * Tries the kid first and falls back to the JWK hash only when no account has that kid, so a
     * kid match wins even if the JWK belongs to another account.
     */
    public Optional<AcmeAccount> findAccount(String kid, JSON jwk) {
        // Check for account KID lookup
        Optional<AcmeAccount> account = findByKid(kid);
        if (account.isPresent()) {
            return account;
        }
        else {
            // Check for JWK lookup
            return findByJwk(jwk);
        }
    }

    /**
     * True when either lookup in findAccount finds an account.
     */
    public boolean accountExists(String kid, JSON jwk) {
        return findAccount(kid, jwk).isPresent();
    }

    /**
     * Marks the account deactivated and saves it; a save failure is reported as serverInternal
     * with status 500, and the passed object has been changed in place even then.
     */
    public AcmeAccount deactivateAccount(AcmeAccount account) throws AcmeException {
        account.setStatus("deactivated");
        AcmeAccount deactivatedAccount = null;
        try {
            deactivatedAccount = this.saveAccount(account);
        }
        catch (Exception e) {
            throw new AcmeException(HttpStatus.INTERNAL_SERVER_ERROR, "urn:ietf:params:acme:error:serverInternal", "There was an error saving the account: " + e.getMessage());
        }

        // Reached only after a successful save, so deactivatedAccount is set here.
        KLogger.Write("Deactivated account with Kid " + deactivatedAccount.getKid(), KLogger.LOG_LEVEL_INFO);
        return deactivatedAccount;
    }

    /**
     * Returns an existing account found by kid or JWK; otherwise builds a valid account from the
     * payload and the protected header and saves it. Every failure is rethrown as a 400
     * accountDoesNotExist error carrying the cause's message, including onlyReturnExisting with no
     * match and a missing JWK.
     */
    public AcmeAccount createNewOrGetExistingAccount(String alias, String acmeServiceId, JSON protectedData, JSON payloadData, JSON jwk, String kid, String ipAddress) throws AcmeException {
        try {
            // Check if the account already exists
            Optional<AcmeAccount> account = this.findAccount(kid, jwk);
            if (account.isPresent()) {
                // The existing account is returned as stored, whatever its status, and the contact
                // and terms in the new payload are not applied to it.
                KLogger.WriteTextLog("Account " + account.get().getKid() + " already exists. Returning existing account", KLogger.LOG_LEVEL_INFO);
                return account.get();
            }

            // Check if we just looked for an account
            boolean onlyReturnExisting = JsonUtils.getBoolean(payloadData, "onlyReturnExisting");
            // When this flag is true the client asked only for a lookup, so no account is created.
            if (onlyReturnExisting) {
                throw new Exception("The option to 'only return existing' was provided but the account requested does not exist");
            }

            // Create a new account
            // We must have a JWK for RFC8555 compliance
            if (jwk == null) {
                // Checked only after the lookup, since an existing account can still be found by
                // its kid without a JWK.
                throw new Exception("For new accounts JKK must be provided as per RFC8555 Section 6.2");
            }

            // Create the account and populate with the new data
            AcmeAccount newAccount = new AcmeAccount();
            newAccount.setAlias(alias);
            newAccount.setAcmeServiceId(acmeServiceId);
            newAccount.setContact(GetContacts(payloadData));
            newAccount.setInitialIp(ipAddress);
            Date creationDate = Date.from(Instant.now());
            // The text form is formatted in the JVM's default time zone, while createdAt holds the
            // same instant as a Date.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm.ss");
            String creationDateStr = sdf.format(creationDate);
            newAccount.setCreatedAt(creationDate);
            newAccount.setCreatedAtStr(creationDateStr);
            // A new account is valid from the moment it is created.
            newAccount.setStatus(AcmeStatus.valid.name());
            // Must run before saveAccount so that the hash findByJwk matches against is stored
            // with the account.
            newAccount.setJwk(jwk);
            // Stores the signing algorithm from the outer request's protected header, not from the
            // payload.
            newAccount.setAlg(protectedData.get("alg").asString());
            newAccount.setTermsOfServiceAgreed(JsonUtils.getBoolean(payloadData, "termsOfServiceAgreed"));

            // And save the account
            AcmeAccount savedAccount = saveAccount(newAccount);
            KLogger.Write("Created new account with Kid " + savedAccount.getKid(), KLogger.LOG_LEVEL_INFO);
            return savedAccount;
        }
        catch (Exception e) {
            // Save failures are wrapped here too, so a database error reaches the client as a 400
            // accountDoesNotExist.
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:accountDoesNotExist", "There was an error adding the account: " + e.getMessage());
        }
    }

    // The kid, alg etc. are checked by the caller, so we just recalc the signature
    // and see if the result matches the original
    private void verifyEabHmacSignature(
            String protectedData,       // protected (base64url)
            String payloadData,         // payload (base64url)
            String originalSignature,   // signature (base64url)
            String encryptedKeyB64      // encryptedKey
    ) throws Exception {
        // Any failure, whether in decrypting or decoding the key or from a mismatch, leaves as one
        // exception whose message starts with "But signature validation failed.", matching the
        // "But ..." messages of checkExternalAccountBinding.
        try {
            // Decrypt the key used to get the original digest. The key length is not checked.
            String decryptedKey = Crypto.DecryptPassword(encryptedKeyB64);

            // Concatenate the components with a period
            String signingInput = protectedData + "." + payloadData;

            // Base64 decode the decrypted key and use it as the HMAC-SHA256 key
            byte[] macKey = Base64.getDecoder().decode(decryptedKey);
            // Mac.getInstance throws if no provider offers HmacSHA256, and the catch below wraps
            // that like any other failure.
            Mac hmac = Mac.getInstance("HmacSHA256");
            // The base64-decoded bytes of the decrypted value are the raw MAC key; a decrypted
            // value that is not standard base64 makes the decoder throw before this point.
            hmac.init(new SecretKeySpec(macKey, "HmacSHA256"));

            // Compute the digest
            byte[] signatureBytes = hmac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8));

            // Unpadded base64url encoding
            String computedSignature = Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);

            // Check the computed signature against the original
            if (!computedSignature.equals(originalSignature)) {
                // The comparison is between unpadded base64url strings, so the client's signature
                // must use that same encoding; a padded signature would not be equal.
                throw new Exception("The signature provided in the externalAccountBinding entry did not validate with the server stored key.");
            }
        }
        catch (Exception e) {
            // The mismatch message is wrapped as well, so callers see "But signature validation
            // failed. The signature provided...".
            throw new Exception("But signature validation failed. " + e.getMessage());
        }
    }

    /**
     * Validates the external account binding for an alias and returns the user who owns its key.
     * The steps run in this order: the binding is present, its protected header decodes and holds
     * kid, alg and url, a key exists for that kid, the key's alias matches ignoring case, the user
     * exists and is enabled, alg matches ignoring case, and the HMAC verifies. The first step that
     * fails ends the check with a 400 externalAccountRequired error carrying that step's message.
     */
    public CertManUser checkExternalAccountBinding(String alias, JSON payloadData) throws AcmeException {
        try {
            // Make sure the payload has the externalAccountBinding entry
            JSON externalAccountBinding = null;
            // A missing entry and a null result end in the same message, because the inner catch
            // replaces whatever was thrown.
            try {
                externalAccountBinding = JsonUtils.GetAsObject(payloadData, "externalAccountBinding");
                if (externalAccountBinding == null) {
                    throw new Exception();
                }
            }
            catch (Exception e) {
                throw new Exception("But no externalAccountBinding entry was provided.");
            }

            // Check each part of the externalAccountBinding.. binding
            String protectedEABB64 = JsonUtils.getJsonString(externalAccountBinding, "protected");
            // Input that is not valid base64url makes the decoder throw IllegalArgumentException,
            // which ends the check with the decoder's message.
            byte[] protectedEABBytes = Base64.getUrlDecoder().decode(protectedEABB64);
            String protectedEAB = new String(protectedEABBytes, StandardCharsets.UTF_8);
            JSON protectedEABJson = JSON.parse(protectedEAB);
            // These three checks test presence only; the values of kid and alg are compared
            // further below.
            if (!protectedEABJson.contains("kid")) {
                throw new Exception("But no kid was provided in the externalAccountBinding entry.");
            }
            if (!protectedEABJson.contains("alg")) {
                throw new Exception("But no alg was provided in the externalAccountBinding entry.");
            }
            if (!protectedEABJson.contains("url")) {
                throw new Exception("But no url was provided in the externalAccountBinding entry.");
            }

            // Validate binding exists and get the key
            String kid = protectedEABJson.get("kid").asString();
            // The kid is the binding key's document id.
            Optional<AcmeExternalAccountBindingKey> eabOpt = externalAccountBindingKeyRepository.findById(kid);
            if (eabOpt.isEmpty()) {
                throw new Exception("But a corresponding binding could not be located on the server (kid provided did not map to a stored binding).");
            }
            // The key must be issued for this service's alias; the comparison ignores case, so
            // "Prod" and "prod" match.
            AcmeExternalAccountBindingKey acmeExternalAccountBindingKey = eabOpt.get();

            // Check that the binding is issued for the same alias
            if (!acmeExternalAccountBindingKey.getAlias().equalsIgnoreCase(alias)) {
                throw new Exception("But the KID provided maps to a key for another configured alias (service). Alias for this service is: " + alias + "Alias configured for this KID is: " + acmeExternalAccountBindingKey.getAlias());
            }

            // Look up the user associated with this binding
            Optional<CertManUser> user = localUserRepository.findById(acmeExternalAccountBindingKey.getUserId());

            // Is the user still around and enabled
            if (user.isEmpty()) {
                throw new Exception("But the user associated with this key was not found. The account may have been removed.");
            }
            // A disabled user is rejected before the algorithm and the signature are checked.
            if (!user.get().getEnabled()) {
                throw new Exception("But the user associated with this key has been disabled.");
            }

            // Check that the algorithm provided matches the key
            String alg = protectedEABJson.get("alg").asString();
            // compareToIgnoreCase returning 0 means the two are equal apart from case, so "hs256"
            // matches a stored "HS256".
            if (alg.compareToIgnoreCase(acmeExternalAccountBindingKey.getAlgorithm()) != 0) {
                throw new Exception("But the alg (algorithm) provided did not match the algorithm for the key stored on the server. Received alg: " + alg + ", expected alg: " + eabOpt.get().getAlgorithm());
            }

            // Now validate the signature in the JWS carrier
            String payloadEABStr = JsonUtils.getString(externalAccountBinding, "payload");
            // The HMAC is computed over these encoded strings as they were sent, not over the
            // decoded header JSON.
            String protectedEABStr = JsonUtils.getString(externalAccountBinding, "protected");
            String signature = JsonUtils.getString(externalAccountBinding, "signature");
            // On a mismatch this throws, and the outer catch turns the exception into
            // externalAccountRequired.
            verifyEabHmacSignature(
                    protectedEABStr,
                    payloadEABStr,
                    signature,
                    acmeExternalAccountBindingKey.getEncryptedKey()
            );

            // Passed all checks
            KLogger.Write("Service with alias " + alias + " requires an external account binding and a valid binding was provided", KLogger.LOG_LEVEL_DEBUG);
            // Reached only after every check has passed, so the user is present and enabled.
            return user.get();
        }
        catch (Exception e) {
            // Reject with an externalAccountRequired response
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:externalAccountRequired", "Service with alias " + alias + " requires an external account binding. " + e.getMessage());
        }
    }
}
