/*
 * Records application messages both as LogEntry documents through LogsRepository and through a
 * log4j logger. On bean initialisation it points log4j at a config file, then publishes the
 * repository and the numeric-to-log4j level map into static fields. The file comes from the
 * log4j.configurationFile property when that URI names an existing file; otherwise it is
 * config/log4j2.xml three levels above the web app's real path or the working directory. Write
 * stores and forwards a message, while WriteTextLog only forwards it. Before initialisation the
 * level map is empty and the repository null, so messages still reach log4j at INFO but none are
 * stored.
 */
package com.misario.pki.certman.utils;

import com.misario.pki.certman.model.logs.LogEntry;
import com.misario.pki.certman.repositories.LogsRepository;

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

/**
 * *******************************************************
 *  Application Logger
 * *******************************************************
 *  A simple logger that persists app related information to the database
 *  and forwards it to log4j
 */
@Component
public class KLogger {

    private static final Logger log4jLogger = LogManager.getLogger("certdogapi");
    /**
     * Lower numbers are more severe, with FATAL as 1.
     */
    public static final int LOG_LEVEL_DEBUG = 5;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 2;
    public static final int LOG_LEVEL_FATAL = 1;
    
    static HashMap<Integer, Level> log4JLevels = new HashMap<Integer, Level>();
    
    static LogsRepository logsRepo;
    
    @Autowired
    private LogsRepository createdLogsRepo;

    @Autowired
    ServletContext servletContext;

    private void setLog4jConfig() {
        String realPath = servletContext.getRealPath("");

        Path homePath = null;
        // getRealPath returns null when the app is not served from an expanded directory, so the
        // working directory is used instead.
        if (realPath == null) {
            homePath = Paths.get(System.getProperty("user.dir"));
        }
        else {
            homePath = Paths.get(realPath);
        }

        String setLog4JFile = System.getProperty("log4j.configurationFile");
        boolean log4JFileFound = false;

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        if(!DataUtils.StrIsEmpty(setLog4JFile)) {
            try {
                URI uri = new URI(setLog4JFile);
                Path path = Paths.get(uri);
                boolean exists = Files.exists(path);
                if(!exists) throw new Exception("");
                context.setConfigLocation(uri);
                log4JFileFound = true;
                System.out.println("Using log4j config: " + setLog4JFile);
            }
            catch (Exception ex) {
                System.out.println("The log4j2.xml path provided by -Dlog4j.configurationFile was: " + setLog4JFile + ". This was not found. Looking for a local version... " + ex.getMessage());
            }
        }
        if(!log4JFileFound) {
            // For a real path of /srv/app/webapps/ROOT this resolves to /srv/config/log4j2.xml.
            File pathFile = new File(homePath.toFile(),"../../../config/log4j2.xml");
            File file;
            try {
                file = new File(pathFile.getCanonicalPath());
                if (!file.exists()) throw new Exception("");
                context.setConfigLocation(file.toURI());
                System.out.println("Using log4j config: " + pathFile.getCanonicalPath());
            } catch (Exception ex) {
                System.out.println("Unable to set log4j2.xml path. Could not find: " + pathFile + ".Logging may not be sent to the log4j logger. " + ex.getMessage());
            }
        }
    }
    
    @PostConstruct
    private void initStaticRepo() 
    {
        setLog4jConfig();
        // Until this runs, Write stores nothing in the database.
        logsRepo = this.createdLogsRepo;
        
        // set the mapping between application reported severity and log4J levels
        log4JLevels.put(LOG_LEVEL_FATAL, Level.FATAL);
        log4JLevels.put(LOG_LEVEL_ERROR, Level.ERROR);
        log4JLevels.put(LOG_LEVEL_WARN, Level.WARN);
        log4JLevels.put(LOG_LEVEL_INFO, Level.INFO);
        log4JLevels.put(LOG_LEVEL_DEBUG, Level.DEBUG);
    }
    
    public static void Write(String message, int level)
    {    
            // Log to the database
            LogEntry le = new LogEntry(message, level);

            if(logsRepo != null)
                logsRepo.insert(le);

            // A level with no mapping, such as 7, falls back to INFO.
            Level log4JLevel = log4JLevels.get(level);
            if(log4JLevel == null) log4JLevel = Level.INFO;
            // The prefix uses the username held by the LogEntry.
            String completeMsg = "[" + le.getUsername() +"] " + message;
            log4jLogger.log(log4JLevel, completeMsg);
    }
    
    public static void WriteTextLog(String message, int level)
    {
        // Uses the same level mapping as Write but stores nothing and adds no username prefix.
        Level log4JLevel = log4JLevels.get(level);
        if(log4JLevel == null) log4JLevel = Level.INFO;
        log4jLogger.log(log4JLevel, message);
    }
    
}
