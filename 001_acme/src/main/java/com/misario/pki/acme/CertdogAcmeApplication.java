/*
 * Starts the ACME service as a Spring Boot application, either deployed as a servlet through
 * configure or run from the command line through main, with both paths registering the same source
 * class via customiseBuilder. Once the context is ready, initialise assigns a transaction id, logs
 * startup and loads the master password into the static Crypto.MasterPassword field. If no
 * password is configured or loading fails, the process exits with status 1, so the service does
 * not keep running without one.
 */
package com.misario.pki.acme;

import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.logs.TransThreadLocal;
import com.misario.pki.acme.logs.TransactionId;
import com.misario.pki.acme.utils.Crypto;
import com.misario.pki.acme.utils.NetUtils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class CertdogAcmeApplication extends SpringBootServletInitializer {

    /**
     * Resolves to an empty string when the property is unset, which setMasterPassword rejects.
     */
    @Value("${cmmasterpassword:}")
    private String masterPassword;

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
		return customiseBuilder(builder);
	}

	private static SpringApplicationBuilder customiseBuilder(SpringApplicationBuilder builder){
		// A startup failure is printed with its deepest cause and then rethrown unchanged, so the
		// caller still sees the original exception.
		try{
			return builder.sources(CertdogAcmeApplication.class);
		}catch(Exception ex){
            Throwable th = findCause(ex.getCause());
			System.out.println("Unable to start ACME Service: " + th.toString());
			throw ex;
		}
	}

	/**
	 * Main entry point for command line execution
	 * @param args the arguments
	 */
	public static void main(String[] args) {

        customiseBuilder(new SpringApplicationBuilder()).run(args);
	}

    /**
     * Follows getCause links to the innermost throwable. The self-reference check stops a loop on
     * an exception that names itself as its cause, and a null argument throws
     * NullPointerException.
     */
    public static Throwable findCause(Throwable throwable) {
        Objects.requireNonNull(throwable);
        Throwable rootCause = throwable;
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void initialise() throws Exception {
        // Gives the startup thread a transaction id before anything is logged.
        TransThreadLocal.SetTransId(new TransactionId(""));

        String hostname =  NetUtils.getHostName();

        // Start logging
        KLogger.WriteTextLog("Starting...\n", KLogger.LOG_LEVEL_INFO);

        try{
            setMasterPassword();

            KLogger.Write("ACME Service (" + Version.GetValue() + ") has started on server " + hostname + " OK", KLogger.LOG_LEVEL_INFO);
            System.out.println("\nMisario Certdog ACME Service (" + Version.GetValue() + ") Running on server " + hostname);

        }catch(Exception e){
            System.out.println("misario Certdog ACME failed to start. " + e.getMessage());
            KLogger.Write("misario Certdog ACME failed to start. " + e.getMessage(), KLogger.LOG_LEVEL_FATAL);
            System.exit(1);
        }
    }

    private void setMasterPassword() throws Exception {
        if(masterPassword == null || masterPassword.length() <= 0 ){
            throw new Exception("No master password was provided. Unable to start. Please pass the master password in the 'cmmasterpassword' environment variable");
        }

        // A value such as file:master.txt is treated as a path: substring(5) strips the
        // five-character prefix, leaving master.txt as the file to read the password from. Any
        // other value is used as the password itself.
        if(masterPassword.startsWith("file:")){
            String filename = masterPassword.substring(5, masterPassword.length());
            Crypto.MasterPassword = Crypto.GetPasswordFromFile(filename);
        }else{
            Crypto.MasterPassword = masterPassword;
        }
    }

}
