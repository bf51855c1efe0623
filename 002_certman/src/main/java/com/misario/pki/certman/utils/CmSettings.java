/*
 * Gives static access to the single versioned CertManSettings row once Spring has built the bean.
 * initialise inserts a default row when none exists for the current VERSION, then publishes the
 * repository to a static field, so the static methods work only after that has run.
 * GetCurrentVersion reloads the row into LocalCache on every call, and Save writes back whatever
 * LocalCache holds, so callers must fetch, then modify, then save. The data encryption key and the
 * JWT secret are stored encrypted under the master password and are decrypted here on demand.
 */
package com.misario.pki.certman.utils;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.security.Crypto;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * *******************************************************
 *  CertMan static base settings
 * *******************************************************
 *  A simple class to provide static access to the
 *  AppSettings single row in the database
 */
@Component(value = "CmSettings")
public class CmSettings
{

    /**
     * These static copies are set during post-construction and stay null until then.
     */
    static SettingsRepository AppSettings;
    static CertManSettings LocalCache;

    /*
        Use a static field for the clear encryption key to avoid decrypting it repeatedly
     */
    static byte[] clearEncryptionKeyBytes;
    
    @Autowired
    private SettingsRepository createdAppSettings;
    
    @PostConstruct
    private void initialise() 
    {

        // Add/create defaults where none yet created
        CertManSettings record = this.createdAppSettings.findByVersion(CertManSettings.VERSION);
        if(record == null)
        {
            this.createdAppSettings.insert(new CertManSettings());
        }

        AppSettings = this.createdAppSettings;
    }
    
    public static CertManSettings GetCurrentVersion()
    {
        // LocalCache is reassigned on each call, so Save persists only the object returned by the
        // most recent call.
        LocalCache = AppSettings.findByVersion(CertManSettings.VERSION);
        return LocalCache;
    }
    
    public static void Save()
    {
        AppSettings.save(LocalCache);
    }

    public static String GetClearEncryptionKey() throws CertManException {
        // The key is decrypted once and then served from the static bytes. An empty array counts
        // as not yet cached.
        if (clearEncryptionKeyBytes == null || clearEncryptionKeyBytes.length == 0) {
            String encryptedEncryptionKey = CmSettings.GetCurrentVersion().getEncryptionKeyUnderMaster();
            boolean useNewVersion = false;
            // Reads LocalCache, which GetCurrentVersion has just refreshed. A key version at or
            // above ENCRYPTION_KEY_VERSION_2 selects the newer decryption mode.
            if (LocalCache.getEncryptionKeyVersion() >= CertManSettings.ENCRYPTION_KEY_VERSION_2)
                useNewVersion = true;

            String clearEncyptionKeyStr = Crypto.DecryptDataWithPassword(encryptedEncryptionKey, Crypto.MasterPassword, useNewVersion);
            clearEncryptionKeyBytes = clearEncyptionKeyStr.getBytes(StandardCharsets.UTF_8);

            return clearEncyptionKeyStr;
        } else {
            return new String(clearEncryptionKeyBytes, StandardCharsets.UTF_8);
        }
    }

    private static String createJwtKey() {
        byte[] randomBytes = new byte[32];

        try {
            // If no strong algorithm is available this throws, and the default SecureRandom fills
            // the bytes instead.
            SecureRandom sr = SecureRandom.getInstanceStrong();
            sr.nextBytes(randomBytes);
        }
        catch (Exception ex) {
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(randomBytes);
        }

        // 32 random bytes encode to a 44-character Base64 string.
        return Convert.ToBase64String(randomBytes);

    }

    public static String GetClearJwtToken() throws CertManException {
        String encryptedJwtToken = CmSettings.GetCurrentVersion().getJwtSecretUnderMaster();

        // With no stored secret, the first caller generates one, stores it encrypted and gets the
        // clear value back.
        if(encryptedJwtToken == null || encryptedJwtToken.length() == 0)
        {
            String jwtKeyBase64 = createJwtKey();
            String newEncryptedJwtSecret = Crypto.EncryptDataWithPassword(jwtKeyBase64, Crypto.MasterPassword);
            // GetCurrentVersion reloads the row before the setter runs, and Save then writes that
            // same reloaded object.
            CmSettings.GetCurrentVersion().setJwtSecretUnderMaster(newEncryptedJwtSecret);
            CmSettings.Save();
            return jwtKeyBase64;
        }

        // Stored secrets always decrypt with the newer mode, whereas the encryption key checks its
        // version first.
        return Crypto.DecryptDataWithPassword(encryptedJwtToken, Crypto.MasterPassword, true);
    }

}
