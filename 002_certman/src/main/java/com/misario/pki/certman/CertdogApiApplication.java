/*
 * Starts the Spring application, either from main or when deployed as a servlet, and once the
 * context is ready prepares the process-wide crypto state before serving. Startup runs in a fixed
 * order: the master password goes into Crypto.MasterPassword, then the stored encryption key is
 * created if absent and unwrapped with that password into Crypto.EncryptionKey, then the demo
 * certificate limit flag is set. Key creation and unwrapping both read the master password, so it
 * must be set first. Any failure in these steps is printed and logged, and then the JVM exits with
 * status 1.
 */
package com.misario.pki.certman;

import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.models.OpenAPI;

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
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@EnableAspectJAutoProxy
@SpringBootApplication
public class CertdogApiApplication extends SpringBootServletInitializer {

    @Autowired
    SettingsRepository settings;

    /**
     * Empty when the property is not supplied. It holds either the password itself or "file:"
     * followed by a path to a file that holds it.
     */
    @Value("${cmmasterpassword:}")
    private String masterPassword;

    /**
     * AcmeConfigService is handed this bean; springdoc builds the served API description on it.
     */
    @Bean
    public OpenAPI apiDescription() {
        return new OpenAPI();
    }

    /**
     * Used when the application runs inside an external servlet container. It shares
     * customiseBuilder with main so both start paths register the same sources.
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        return customiseBuilder(builder);
    }

    public static void main(String[] args) {
        customiseBuilder(new SpringApplicationBuilder()).run(args);
    }

    private static SpringApplicationBuilder customiseBuilder(SpringApplicationBuilder builder) {
        // On failure this prints the deepest cause of the exception's cause and then rethrows, so
        // startup still fails.
        try {
            return builder.sources(CertdogApiApplication.class);
        } catch (Exception ex) {
            Throwable th = findCause(ex.getCause());
            System.out.println("Unable to start API: " + th.toString());
            throw ex;
        }
    }

    /**
     * Follows getCause links to the last throwable in the chain. For example, A caused by B caused
     * by C returns C. A null argument throws NullPointerException.
     */
    public static Throwable findCause(Throwable throwable) {
        Objects.requireNonNull(throwable);
        Throwable rootCause = throwable;
        // The second test stops the loop on a throwable that reports itself as its own cause.
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    /**
     * Runs after the context has fully started. Until then Crypto holds no keys for anything that
     * reads them during startup.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initialise() throws CertManException {
        try{
            setMasterPassword();
            checkEncryptionKey();
            checkLicense();
            final String version = "Version: 1.17.0";
            KLogger.Write("API service (" + version + ") has started OK", KLogger.LOG_LEVEL_INFO);
            System.out.println("Exemplar certdog server (" + version + ") running");
        }
        catch (Exception e) {
            System.out.println("Exemplar certdog failed to start. " + e.getMessage());
            KLogger.Write("Exemplar certdog failed to start. " + e.getMessage(), KLogger.LOG_LEVEL_FATAL);
            // Exits the process so the server does not keep running without its keys or with a bad
            // master password.
            System.exit(1);
        }
    }

    /**
     * The demo limit depends only on whether the named class can be loaded. When Class.forName
     * throws because the class is absent, the limit is switched off.
     */
    private void checkLicense() {
        try{
            Class.forName("com.misario.pki.certman.CertLimit");
            CertManSettings.CERT_LIMIT = true;
            KLogger.Write("This is the demo version and is limited to " + CertManSettings.NUM_CERT_LIMIT + " certificates", 4);
        }
        catch (Exception e) {
            CertManSettings.CERT_LIMIT = false;
        }
    }

    /**
     * Only the first line is used, without its line terminator, and any later lines are ignored. A
     * missing file, an empty file or an empty first line each raises an exception that stops
     * startup.
     */
    private String getPasswordFromFile(String filename) throws Exception {
        File f = new File(filename);
        if (!f.exists()) {
            throw new Exception("The password file at " + filename + " does not exist");
        }
        String line;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f))) {
            line = bufferedReader.readLine();
        }
        if (line == null || line.isEmpty()){
            throw new Exception("The file " + filename + " did not contain a password. This file must contain the password on the first line");
        }
        return line;
    }

    private void setMasterPassword() throws Exception {
        // A missing property yields the empty default, so it lands here too.
        if (masterPassword == null || masterPassword.length() <=0) {
            throw new Exception("No master password was provided. Unable to start. Please pass the master password in the 'cmmasterpassword' environment variable");
        } else {
            if (masterPassword.startsWith("file:")) {
                // Drops the five-character "file:" prefix. For example, "file:/etc/cm/pw" gives
                // the path "/etc/cm/pw".
                String filename = masterPassword.substring(5, masterPassword.length());
                Crypto.MasterPassword = getPasswordFromFile(filename);
            } else {
                Crypto.MasterPassword = masterPassword;
            }
        }
    }

    private void checkEncryptionKey() throws CertManException {
        // The settings hold the data encryption key only in wrapped form, encrypted under the
        // master password.
        final String encryptedEncryptionKey = CmSettings.GetCurrentVersion().getEncryptionKeyUnderMaster();
        // On first start nothing is stored yet, so a key is generated and saved before the unwrap
        // below reads it back.
        if (encryptedEncryptionKey == null || encryptedEncryptionKey.length() == 0) {
            KLogger.Write("No encryption key defined - generating new key", KLogger.LOG_LEVEL_DEBUG);
            generateNewEncryptionKey();
        }

        try {
            // Decryption failing here usually means the master password differs from the one the
            // key was wrapped with.
            Crypto.EncryptionKey = CmSettings.GetClearEncryptionKey();
        } catch (Exception e) {
            // Only this message is passed on. The underlying decryption exception is not chained.
            throw new CertManException("Check the master password is correct for the server (decryption of encryption keys failed)");
        }
        KLogger.Write("Obtained encryption key from master password OK", KLogger.LOG_LEVEL_DEBUG);
    }

    /**
     * Creates a new AES key, encrypts it under the master password and saves it with its key
     * version in one save, so a service reading the settings never sees the key without it.
     */
    public void generateNewEncryptionKey() throws CertManException {
        final String aesKey = Crypto.GenerateNewAESKey();
        // Depends on setMasterPassword having already filled Crypto.MasterPassword.
        final String masterKeyData = Crypto.EncryptDataWithPassword(aesKey, Crypto.MasterPassword);
        final CertManSettings settings = CmSettings.GetCurrentVersion();
        settings.setEncryptionKeyUnderMaster(masterKeyData);
        settings.setEncryptionKeyVersion(CertManSettings.ENCRYPTION_KEY_VERSION_2);
        CmSettings.Save();
    }

}
