/*
 * Static logging front end. WriteTextLog sends each message to a log4j logger, prefixed with "T"
 * and the current thread's transaction id. Write does the same and also stores a LogEntry through
 * LogsRepository. Spring creates the component, and its PostConstruct points log4j at an external
 * config file. It also copies the injected repository into a static field and fills the map from
 * the integer levels 1 (fatal) to 5 (debug). The static methods depend on that step having run.
 */
package com.misario.pki.ocspresponder.logs;

import com.misario.pki.ocspresponder.model.LogEntry;
import com.misario.pki.ocspresponder.repositories.LogsRepository;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KLogger
{
	private static final Logger log4jLogger = LogManager.getLogger("certdogocsp");

	public static final int LOG_LEVEL_DEBUG = 5;
	public static final int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_WARN = 3;
	public static final int LOG_LEVEL_ERROR = 2;
	public static final int LOG_LEVEL_FATAL = 1;

	/**
	 * Filled once in initStaticRepo; levels not in the map fall back to INFO.
	 */
	static HashMap<Integer, Level> log4JLevels = new HashMap<>();
	/**
	 * Static copy of the injected repository so the static methods can reach it; it stays null
	 * until the bean is initialised.
	 */
	static LogsRepository logsRepo;

	@Autowired
	private LogsRepository createdLogsRepo;

	@Autowired
	ServletContext servletContext;

	private void setLog4jConfig() {
		// The log4j2 config lives in a config folder three levels above the web app root
		Path homePath = Paths.get(servletContext.getRealPath(""));
		File pathFile = new File(homePath.toFile(), "../../../config/log4j2.xml");
		try {
			// A missing file would leave log4j with its default (errors only) configuration
			if (!pathFile.exists()) throw new Exception(pathFile.getCanonicalPath() + " does not exist");
			System.out.println("Using log4j config: " + pathFile.getCanonicalPath());

			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			File file = new File(pathFile.getCanonicalPath());
			// Setting the location makes log4j reload its configuration from this file.
			context.setConfigLocation(file.toURI());
		}
		catch(Exception e) {
			System.out.println("Unable to set log4j2.xml path. Logging may not be sent to the log4j logger. " + e.getMessage());
		}
	}

	@PostConstruct
	private void initStaticRepo() {
		// Runs first so log4j is reconfigured before the level map is filled.
		setLog4jConfig();
		logsRepo = createdLogsRepo;
		log4JLevels.put(LOG_LEVEL_FATAL, Level.FATAL);
		log4JLevels.put(LOG_LEVEL_ERROR, Level.ERROR);
		log4JLevels.put(LOG_LEVEL_WARN, Level.WARN);
		log4JLevels.put(LOG_LEVEL_INFO, Level.INFO);
		log4JLevels.put(LOG_LEVEL_DEBUG, Level.DEBUG);
	}

	/**
	 * The text line is written before the repository insert, so it is logged even if the insert
	 * throws.
	 */
	public static void Write(String message, int level)
	{
		WriteTextLog(message, level);
		logsRepo.insert(new LogEntry(message, level));
	}

	public static void WriteTextLog(String message, int level)
	{
		// An unmapped level such as 7 returns null here and is logged as INFO.
		Level log4JLevel = log4JLevels.get(level);
		if(log4JLevel == null) {
			log4JLevel = Level.INFO;
		}
		// For example, id "12345" and message "Starting" produce "T12345 Starting".
		log4jLogger.log(log4JLevel, "T" + GetTransactionId() + " " + message);
	}

	/**
	 * Returns an empty string when this thread has no id, which leaves just "T " as the prefix.
	 */
	public static String GetTransactionId()
	{
		TransactionId trans = TransThreadLocal.GetTransId();
		String transId = "";

		if(trans != null)
		{
			transId = trans.toString();
		}

		return transId;
	}
}
