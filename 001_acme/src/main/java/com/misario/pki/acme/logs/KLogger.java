/*
 * Sends application log messages to a Log4j logger and, through Write, also stores them as
 * LogEntry records in a repository. When Spring starts the bean, initStaticRepo picks the Log4j
 * configuration file, copies the injected repository into a static field and fills the level map.
 * The static Write and WriteTextLog methods therefore depend on that bean having been constructed
 * first. Each text line starts with the current thread's transaction id when one is set.
 */
package com.misario.pki.acme.logs;

import com.misario.pki.acme.model.LogEntry;
import com.misario.pki.acme.repositories.LogsRepository;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KLogger {

    private static final Logger log4jLogger = LogManager.getLogger("certdogacme");

    /**
     * Lower numbers are more severe; initStaticRepo maps each number to the matching Log4j level.
     */
    public static final int LOG_LEVEL_DEBUG = 5;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 2;
    public static final int LOG_LEVEL_FATAL = 1;

    /**
     * Filled only in initStaticRepo; until then every lookup misses and WriteTextLog falls back to
     * INFO.
     */
    static HashMap<Integer, Level> log4JLevels = new HashMap<>();

    /**
     * Static copy of the injected repository so the static methods can reach it; it stays null
     * until initStaticRepo runs, so Write must not be called before then.
     */
    static LogsRepository logsRepo;

    @Autowired
    private LogsRepository createdLogsRepo;

    @Autowired
    ServletContext servletContext;

    /**
     * Tries the log4j.configurationFile system property first and falls back to a file three
     * directories above the home path; if both fail, Log4j keeps its current configuration.
     */
    private void setLog4jConfig() {
        Path homePath;

        // getRealPath can return null, for example when the web content is not on a file system,
        // so the working directory serves as the home path instead.
        String realPath = servletContext.getRealPath("");
        if (realPath == null) {
            String userDir = System.getProperty("user.dir");
            homePath = Paths.get(userDir);
        } else {
            homePath = Paths.get(realPath);
        }

        String setLog4JFile = System.getProperty("log4j.configurationFile");
        boolean log4JFileFound = false;

        LoggerContext context = (LoggerContext) LogManager.getContext(false);

        if(setLog4JFile != null && !setLog4JFile.isEmpty()) {
            try {
                // The property must be a URI with a scheme such as file:, because Paths.get(URI)
                // throws on a plain path, and that lands in the catch below.
                URI uri = new URI(setLog4JFile);
                Path path = Paths.get(uri);
                boolean exists = Files.exists(path);
                // Throwing here sends a missing file down the same fallback path as an invalid
                // URI.
                if(!exists) throw new Exception("");
                context.setConfigLocation(uri);
                log4JFileFound = true;
                System.out.println("Using log4j config: " + setLog4JFile);
            } catch (Exception e) {
                System.out.println("The log4j2.xml path provided by -Dlog4j.configurationFile was: " + setLog4JFile + ". This was not found. Looking for a local version... " + e.getMessage());
            }
        }

        if(!log4JFileFound) {
            // For example, a home of /opt/app/webapps/acme resolves to /opt/config/log4j2.xml.
            File pathFile = new File(homePath.toFile(), "../../../config/log4j2.xml");
            try {
                // The canonical path removes the .. segments before the file is checked and used.
                File file = new File(pathFile.getCanonicalPath());
                if(!file.exists()) throw new Exception("");
                context.setConfigLocation(file.toURI());
                System.out.println("Using log4j config: " + pathFile.getCanonicalPath());
            } catch (Exception e) {
                System.out.println("Unable to set log4j2.xml path. Could not find: " + pathFile + ".Logging may not be sent to the log4j logger. " + e.getMessage());
            }
        }
    }

    @PostConstruct
    private void initStaticRepo() {
        // Runs before the repository and levels are set, so the chosen configuration is in place
        // before anything is logged.
        setLog4jConfig();

        logsRepo = createdLogsRepo;
        log4JLevels.put(LOG_LEVEL_FATAL, Level.FATAL);
        log4JLevels.put(LOG_LEVEL_ERROR, Level.ERROR);
        log4JLevels.put(LOG_LEVEL_WARN, Level.WARN);
        log4JLevels.put(LOG_LEVEL_INFO, Level.INFO);
        log4JLevels.put(LOG_LEVEL_DEBUG, Level.DEBUG);
    }

    public static void Write(String message, int logLevel) {
        // The text line is written before the insert, so it still appears if the insert throws.
        WriteTextLog(message, logLevel);
        LogEntry le = new LogEntry(message, logLevel);
        logsRepo.insert(le);
    }

    public static void WriteTextLog(String message, int logLevel) {
        Level log4JLevel = log4JLevels.get(logLevel);
        // Unknown levels, such as 0 or 6, are logged at INFO.
        if(log4JLevel == null) log4JLevel = Level.INFO;

        log4jLogger.log(log4JLevel, GetTransactionId() + message);
    }

    /**
     * For a thread whose id is abc this returns "Tabc " with a trailing space; with no id set it
     * returns an empty string and the message is logged unprefixed.
     */
    public static String GetTransactionId() {
        TransactionId trans = TransThreadLocal.GetTransId();
        String transId = "";
        if(trans != null) {
            transId = "T" + trans.toString() + " ";
        }
        return transId;
    }
}
