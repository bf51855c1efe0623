/*
 * Starts the Spring application, whether deployed as a servlet or launched directly, and prepares
 * cryptographic state once the application is ready. On startup it puts the master password into a
 * static field on Crypto, read from a property or from a file. It then loads the data encryption
 * key stored under that password, creating and saving a key if none exists. Finally it sets the
 * demo limit flag by checking whether a class can be loaded. The order matters because the stored
 * key can only be unlocked after the master password is set, and any failure ends the process.
 */
package com.misario.pki.certman;

import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.KLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class TomcatApplication extends SpringBootServletInitializer {

    @Autowired
    SettingsRepository settings;

    @Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder builder) {
        try {
            return builder.sources(TomcatApplication.class);
        } catch (Exception ex) {
            // Reports the innermost cause rather than the wrapping exception, then rethrows so
            // startup still fails.
            Throwable rootCause = findCause(ex.getCause());
            System.out.println("Unable to start API: " + rootCause.toString());
            throw ex;
        }
    }

    public static Throwable findCause(Throwable throwable) {
        Objects.requireNonNull(throwable);
        Throwable rootCause = throwable;
        // Stops when there is no further cause or a cause points to itself, which would otherwise
        // loop forever.
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    /**
     * Defaults to an empty string when the property is absent, which setMasterPassword rejects.
     */
    @Value("${cmmasterpassword:}")
    private String masterPassword;

    @EventListener(ApplicationReadyEvent.class)
    public void initialise() throws CertManException {

        // Password first, then key, then license: the key step encrypts and decrypts with
        // Crypto.MasterPassword.
        try {
            setMasterPassword();
            checkEncryptionKey();
            checkLicense();
            String v = "Version: 1.15.1";
            KLogger.Write("API service (" + v + ") has started OK", KLogger.LOG_LEVEL_INFO);
            System.out.println("Misario certdog server (" + v + ") running");
        } catch (Exception e) {
            System.out.println("Misario certdog failed to start. " + e.getMessage());
            KLogger.Write("Misario certdog failed to start. " + e.getMessage(), KLogger.LOG_LEVEL_FATAL);
            // Ends the whole process with status 1 rather than leaving the service running without
            // keys.
            System.exit(1);
        }
    }

    private void checkLicense() {
        try {
            // Only whether the class can be loaded matters; a failed lookup lands in the catch and
            // clears the flag.
            Class.forName("com.misario.pki.certman.CertLimit");
            //If the class is found, assume we are a demo version
            CertManSettings.CERT_LIMIT = true;
            KLogger.Write("This is the demo version and is limited to " + CertManSettings.NUM_CERT_LIMIT + " certificates", 4);
        } catch (Exception e) {
            CertManSettings.CERT_LIMIT = false;
        }
    }

    private String getPasswordFromFile(String filename) throws Exception {

        File f = new File(filename);
        if (!f.exists()) {
            throw new Exception("The password file at " + filename + " does not exist");
        }

        File file = new File(filename);

        String line;

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            line = bufferedReader.readLine();
        }

        // Only the first line is read; a file whose first line is empty counts as having no
        // password.
        if (line == null || line.isEmpty()) {
            throw new Exception("The file " + filename + " did not contain a password. This file must contain the password on the first line");
        }

        return line;

    }


    private void setMasterPassword() throws Exception {

        if (masterPassword != null && masterPassword.length() > 0) {

            // A value such as "file:/etc/pw" means the password is read from /etc/pw, after the
            // five-character prefix is removed.
            if (masterPassword.startsWith("file:")) {
                String filename = masterPassword.substring(5, masterPassword.length());
                Crypto.MasterPassword = getPasswordFromFile ( filename );
            }
            else {
                Crypto.MasterPassword = masterPassword;
            }

        }
        else {
            throw new Exception("No master password was provided. Unable to start. Please pass the master password in the 'cmmasterpassword' environment variable");
        }
    }

    private void checkEncryptionKey() throws CertManException {

        String encryptedEncryptionKey = CmSettings.GetCurrentVersion().getEncryptionKeyUnderMaster();

        // A null or empty stored value means no key has been created yet, so one is generated and
        // saved before it is read back.
        if(encryptedEncryptionKey == null || encryptedEncryptionKey.length() == 0) {
            KLogger.Write("No encryption key defined - generating new key", KLogger.LOG_LEVEL_DEBUG);
            //Generate new key
            generateNewEncryptionKey();
        }

        Crypto.EncryptionKey = CmSettings.GetClearEncryptionKey();
        KLogger.Write("Obtained encryption key from master password OK", KLogger.LOG_LEVEL_DEBUG);
    }

    public void generateNewEncryptionKey() throws CertManException {

        String aesKey = Crypto.GenerateNewAESKey();

        // The new key is stored only in its password-encrypted form, so the same master password
        // is needed to recover it on later starts.
        String masterKeyData = Crypto.EncryptDataWithPassword(aesKey, Crypto.MasterPassword);

        CmSettings.GetCurrentVersion().setEncryptionKeyUnderMaster(masterKeyData);
        CmSettings.Save();
    }
}
