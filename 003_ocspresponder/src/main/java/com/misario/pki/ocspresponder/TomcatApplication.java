/*
 * Starts the OCSP responder as a Spring Boot application with scheduling enabled, either from main
 * or as a servlet deployment through SpringBootServletInitializer. Both routes build the
 * application through configure. Once the context is ready, initialise tags the startup thread
 * with a transaction id, stores the host name in a shared static, and copies the configured master
 * password into Crypto's static field, reading it from a file when asked. A missing password ends
 * the process with exit code 1. A customizer also lets encoded slashes reach the controller.
 */
package com.misario.pki.ocspresponder;

import com.misario.pki.ocspresponder.logs.KLogger;
import com.misario.pki.ocspresponder.logs.TransThreadLocal;
import com.misario.pki.ocspresponder.logs.TransactionId;
import com.misario.pki.ocspresponder.service.OcspServers;
import com.misario.pki.ocspresponder.utils.Crypto;
import com.misario.pki.ocspresponder.utils.NetUtils;

import java.util.Objects;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class TomcatApplication extends SpringBootServletInitializer
{
	/**
	 * Bound from the cmmasterpassword property; it becomes an empty string when the property is
	 * unset, which setMasterPassword rejects.
	 */
	@Value("${cmmasterpassword:}")
	private String masterPassword;

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder)
	{
		try
		{
			return builder.sources(TomcatApplication.class);
		}
		catch (Exception ex)
		{
			// Logs the deepest cause of the failure, then rethrows the original exception
			// unchanged.
			Throwable th = findCause(ex.getCause());
			System.out.println("Unable to start API: " + th.toString());
			throw ex;
		}
	}

	public static void main(String[] args)
	{
		// Goes through configure so a standalone start uses the same sources as a servlet
		// deployment.
		new TomcatApplication().configure(new SpringApplicationBuilder()).run(args);
	}

	/**
	 * A GET request's base64 carries '/' as %2F, which the embedded Tomcat rejects by default: pass it
	 * through to the controller, which URL-decodes the last path segment.
	 */
	@Bean
	public WebServerFactoryCustomizer<TomcatServletWebServerFactory> encodedSlashes()
	{
		return factory -> factory.addConnectorCustomizers(c -> c.setEncodedSolidusHandling(EncodedSolidusHandling.PASS_THROUGH.getValue()));
	}

	/**
	 * Follows getCause until it is null or points back to the same throwable. For example, A
	 * caused by B caused by C returns C. The argument must not be null.
	 */
	public static Throwable findCause(Throwable throwable) {
		Objects.requireNonNull(throwable);
		Throwable rootCause = throwable;
		while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
			rootCause = rootCause.getCause();
		}
		return rootCause;
	}

	/**
	 * Runs only after the whole context is up, so KLogger's PostConstruct has already filled its
	 * static repository and level map.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void initialise() throws Exception
	{
		// An empty id makes TransactionId generate a time-based one, so the startup log lines
		// carry an id.
		TransThreadLocal.SetTransId(new TransactionId(""));

		OcspServers.Hostname = NetUtils.getHostName();
		KLogger.WriteTextLog("Starting...\n", KLogger.LOG_LEVEL_INFO);

		try
		{
			// Any failure here is caught below and stops the process.
			this.setMasterPassword();

			// Write also stores the entry through the logs repository, unlike WriteTextLog.
			KLogger.Write("OCSP Service (" + Version.GetValue() + ") has started on server " + OcspServers.Hostname + " OK", KLogger.LOG_LEVEL_INFO);
			System.out.println("\nMisario Certdog OCSP Service (" + Version.GetValue() + ") Running on server " + OcspServers.Hostname);
		}
		catch (Exception e)
		{
			System.out.println("misario Certdog OCSP failed to start. " + e.getMessage());
			KLogger.Write("misario Certdog OCSP failed to start. " + e.getMessage(), KLogger.LOG_LEVEL_FATAL);
			System.exit(1);
		}
	}

	private void setMasterPassword() throws Exception
	{
		if(masterPassword == null || masterPassword.length() <= 0)
		{
			throw new Exception("No master password was provided. Unable to start. Please pass the master password in the 'cmmasterpassword' environment variable");
		}
		else
		{
			// A "file:" prefix means the password is read from the named file
			if (masterPassword.startsWith("file:"))
			{
				// Drops the five characters of the "file:" prefix. For example, "file:/etc/pw"
				// gives the filename "/etc/pw".
				String filename = masterPassword.substring(5, masterPassword.length());
				Crypto.MasterPassword = Crypto.GetPasswordFromFile(filename);
			}
			else
			{
				Crypto.MasterPassword = masterPassword;
			}
		}
	}
}
