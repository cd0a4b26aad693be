/*
 * Configurable logging, plus factories for JDO exceptions that are logged when they are created.
 * The static initializer and init() read the logging section of the configuration and build one
 * Logger per logger element, keyed by name. They always open error.log, and open info.log and
 * debug.log only when some configured level is low enough to need them. getLogger resolves a
 * dotted name to the nearest configured ancestor and returns it, or a renamed clone of it. Each
 * log call filters by level and then by regex, formats a prefixed line and writes it to one of the
 * three shared static files.
 */
package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;

/**
 *  A Logger class manages logging of various messages and outputs them
 *  to the predefined output.
 */
public
class Logger implements Cloneable {

    /// Constants - Log Levels

    public static final int OFF     = 100;
    /**
     * Lower numbers are more verbose: a logger writes a message when its m_level is at or below
     * the message's level, so OFF (100) is above every message level and silences all of them.
     */
    public static final int DEBUG   =   1;
    public static final int TRACE   =   2;
    public static final int INFO    =   3;
    public static final int WARNING =   4;
    public static final int ERROR   =   5;
    public static final int FATAL   =   6;

    /// Static Fields

    private static Logger ms_rootLogger;
    /**
     * Configured loggers keyed by their name attribute; the name "*" also becomes the root logger.
     */
    private static HashMap ms_loggerMap;
    /**
     * Lowest level among the configured loggers, starting at FATAL; init() uses it to decide
     * whether info.log and debug.log are opened.
     */
    private static int ms_lowesetLevel;

    /**
     * Shared by all loggers: logFatal and logError write to error.log, logWarning and logInfo to
     * info.log, and logTrace and logDebug to debug.log; the last two stay null unless some
     * logger's level reaches them.
     */
    private static FileUtil.LogFile ms_errorFile;
    private static FileUtil.LogFile ms_infoFile;
    private static FileUtil.LogFile ms_debugFile;

    static {
        // The default root logger keeps m_level ERROR and a null name, so it writes only ERROR and
        // FATAL output, without a bracketed prefix, and stays root unless the configuration names
        // a "*" logger.
        ms_rootLogger = new Logger();
        // Must be set before init(), because the Logger(XmlElement) constructors called from
        // init() can only lower it.
        ms_lowesetLevel = Logger.FATAL;

        // Runs during class initialization, so a RuntimeException from a bad logger element
        // surfaces as an ExceptionInInitializerError when Logger is first used.
        init(); // Read the logging configuration
    }

    /// Static Methods 

    /**
     *  Initialize the logging system with default values 
     *  or configuration values that are read from the 
     *  configuration.
     */
    public static
    void init() {
        // Default folder for all three log files, replaced by the path attribute of the logging
        // element when it is present.
        String logsFolderName = "$objectdb/log/"; 

        // A new map on each call, so a second init() forgets earlier loggers, while ms_rootLogger
        // keeps its previous value unless the new configuration has a "*" logger.
        ms_loggerMap = new HashMap();

        // Try to read configuration file. A file that cannot be used (a wrong root element, for
        // example) is reported on the standard error stream, since no log file is open yet, and
        // the default logging applies.
        XmlElement config = null;
        try {
            config = ObjectDbInfo.loadConfiguration();
        }
        catch (JDOUserException ex) {
            System.err.println(ex.getMessage());
        }

        // With a null config ms_loggerMap stays empty, so getLogger falls back to the root logger
        // for every name.
        if (config != null) {
            // Read logging information of configuration file

            XmlElement logging = config.getChild("logging");

            if (logging != null) {
                String logPath = logging.getAttribute("path");

                // Update logger file path

                if (logPath != null) {                
                    logsFolderName = logPath;
                }

                // Configure loggers

                XmlElement[] loggers;
                loggers = logging.getChildren(
                    "logger");

                // Iterates from last to first, so when two logger elements share a name, the
                // earlier element is put last and wins, for "*" as well.
                for (int i = loggers.length; i-- > 0; ) {
                    XmlElement elem = loggers[i];                
                    // Throws RuntimeException on a missing name, a missing level or an unknown
                    // level, which ends init() before any log file is opened.
                    Logger logger = new Logger(elem);

                    ms_loggerMap.put(
                        logger.loggerName,
                        logger);

                    // Remember root logger
                    if ("*".equals(logger.loggerName)) {
                        ms_rootLogger = logger;
                    }
                }
            }
        }

        // Create static files logger for errors and debug messages

        ms_errorFile = new FileUtil.LogFile(
            logsFolderName, "error.log");

        // Example: a single logger with level info (3) lowers ms_lowesetLevel to 3, so info.log
        // opens because 3 <= 4, but debug.log does not because 3 > 2.
        if (ms_lowesetLevel <= Logger.WARNING) {
            ms_infoFile = new FileUtil.LogFile(
                logsFolderName, "info.log");
        }

        // debug.log is needed only when some logger is at TRACE (2) or DEBUG (1).
        if (ms_lowesetLevel <= Logger.TRACE) {
            ms_debugFile = new FileUtil.LogFile(
                logsFolderName, "debug.log");
        }
    }

    /**
     *  Closes the log files.
     */
    public static 
    void closeLogFiles() {
        // Each file is checked for null because info.log and debug.log may never have been opened.
        if (ms_errorFile != null) {
            ms_errorFile.close();
        }

        if (ms_infoFile != null) {
            ms_infoFile.close();
        }

        if (ms_debugFile != null) {
            ms_debugFile.close();
        }
    }

    /**
     *  Get a named Logger.
     */
    public static 
    Logger getLogger(String name) {
        // Walks up the dotted name: for "a.b.c" it tries "a.b.c", then "a.b", then "a", and uses
        // the root logger when none of them is mapped.
        String currName = name;
        
        for (;;) {
            Logger logger = (Logger) ms_loggerMap.get(currName);
    
            if (logger != null) {
                // forName returns the found logger itself on an exact match, and otherwise a clone
                // carrying the requested full name as its message prefix.
                return logger.forName(name);
            }
            
            int pos = currName.lastIndexOf('.');
    
            if (pos < 0) {
                return ms_rootLogger.forName(name);
            } 
    
            currName = currName.substring(0, pos);
        }
    }

    /**
     *  Get the root logger.
     */    
    public static 
    Logger getRoot() {
        // Either the unnamed default logger or the configured "*" logger, whichever init() left in
        // place.
        return ms_rootLogger;
    }

    /// Fields

    /**
     *  Specifies a prefix for logger messages
     */
    private String loggerName;

    /**
     *  Specifies the lowest level of logger messages that will be logged.
     */
    private int m_level = Logger.ERROR;

    /**
     *  Specifies a filter for logger messages.
     */
    private String m_filter;

    /**
     *  Specifies the Date format of the logger messages.
     */
    private DateFormat m_dateFormat;

    /**
     *  Specifies whether messages are also printed to the standard output.
     */
    private boolean m_shouldWriteToStdOut;

    /// Constructors

    /**
     *  Creates a default instance of Logger
     */
    private
    Logger() {
    }

    /**
     *  Creates a named instance of Logger from XML element
     */
    private
    Logger(XmlElement xml) {
        // The name becomes the ms_loggerMap key and the bracketed prefix of every message.
        loggerName = xml.getAttribute(
            "name");

        if (loggerName == null) {
            throw new RuntimeException("Logger's name is missing");
        }

        // Read level attribute
        
        m_level = Logger.FATAL;
        String sLevel = xml.getAttribute(
            "level");    
            
        // Level names are matched case-insensitively; a missing or unrecognised level is rejected
        // rather than given a default.
        if (sLevel == null) {
            throw new RuntimeException("Logger's level is missing");
        } 
        else if ("debug".equalsIgnoreCase(sLevel)) {
            m_level = Logger.DEBUG;
        }
        else if ("trace".equalsIgnoreCase(sLevel)) {
            m_level = Logger.TRACE;
        }
        else if ("info".equalsIgnoreCase(sLevel)) {
            m_level = Logger.INFO;
        }
        else if ("warning".equalsIgnoreCase(sLevel)) {
            m_level = Logger.WARNING;
        }
        else if ("error".equalsIgnoreCase(sLevel)) {
            m_level = Logger.ERROR;
        }
        else if ("fatal".equalsIgnoreCase(sLevel)) {
            m_level = Logger.FATAL;
        }
        else if ("off".equalsIgnoreCase(sLevel)) {
            m_level = Logger.OFF;
        }
        else {
            String msg = "Unknown Logger's level '" + sLevel + "'"; 
            
            throw new RuntimeException(msg);
        }

        // Keeps the static minimum that init() uses to open info.log and debug.log; OFF (100)
        // never lowers it.
        if (m_level < ms_lowesetLevel) {
            ms_lowesetLevel = m_level;
        }

        // Read filter attribute
        
        m_filter = xml.getAttribute(
            "filter");    
            
        // Read date-format attribute
        
        String dateFormat = xml.getAttribute(
            "time");  
            
        // Without a time attribute m_dateFormat stays null and messages carry no timestamp.
        if (dateFormat != null) {
            // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which also
            // aborts init().
            m_dateFormat = new SimpleDateFormat(dateFormat);
        }
        
        // Read std-out attribute
        
        m_shouldWriteToStdOut = "true".equals(xml.getAttribute(
            "stdout"));
    }

    /// Instance Methods

    private
    Logger forName(String name) {
        Logger result;

        // Any name other than the exact one gets a shallow clone, so renaming leaves the mapped
        // logger untouched; the clone shares its level, filter and DateFormat instance.
        if (name.equals(loggerName)) {
            result = this;
        }
        else {            
            try {
                // Logger implements Cloneable, so Object.clone does not throw here.
                result = (Logger) clone();
            }
            catch (CloneNotSupportedException cnse) {
			    throw Logger.newInternalException(); // Should never happen
            }

            result.loggerName = name;
        }
        return result;
    }
    
    public 
    int getLevel() {
        return m_level;
    }

    public 
    void logFatal(Throwable exception) {
        // FATAL passes for every level except OFF; the exception goes to error.log with a header
        // line and the full stack trace.
        if (m_level <= Logger.FATAL) {
            logException(exception);
        }
    }

    public 
    void logError(Throwable exception) {
        if (m_level <= Logger.ERROR) {
            logException(exception);
        }
    }

    public 
    void logWarning(String message) {
        if (m_level <= Logger.WARNING) {
            // Warnings share info.log with info messages; only the level check differs.
            logMessage(ms_infoFile, message);
        }
    }

    public 
    void logInfo(String message) {
        if (m_level <= Logger.INFO) {
            logMessage(ms_infoFile, message);
        }
    }

    public 
    void logTrace(String message) {
        if (m_level <= Logger.TRACE) {
            // Trace and debug messages share debug.log.
            logMessage(ms_debugFile, message);
        }
    }

    public
    void logDebug(String message) {
        if (m_level <= Logger.DEBUG) {
            logMessage(ms_debugFile, message);
        }
    }

    private 
    void logException(Throwable exception) {
        String msgHeader;
        {
            StringBuffer msgHeaderBuilder = new StringBuffer(1024);
            
            // The header holds the time and the edition code from ObjectDbInfo, and the stack
            // trace follows on the next lines.
            msgHeaderBuilder.append("Exception on ").append(ObjectDbInfo.getCurrentTimestamp());
            msgHeaderBuilder.append(" by ").append(ObjectDbInfo.getEditionCode());
            msgHeaderBuilder.append(ObjectDbInfo.lineSeparator);

            msgHeader = msgHeaderBuilder.toString();
        }

        String msgText = getStackTraceString(exception);
        
        // Header and trace form a single message, so a filter must match this whole multi-line
        // text: String.matches needs a full match, and without the DOTALL flag "." does not cross
        // line breaks.
        logMessage(ms_errorFile, msgHeader + msgText);
    }

    private static
    String getStackTraceString(Throwable exception) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        final PrintWriter pout = new PrintWriter(bout);
        
        // The PrintWriter buffers its output; closing it below flushes the characters into bout
        // before bout is read.
        exception.printStackTrace(pout);

        // Safe operation: no need to close the
        // ByteArrayOutputStream instance
        pout.close();
        
        // bout is decoded with the platform default charset, the same charset the PrintWriter
        // encoded with.
        return bout.toString();
    }
    
    private
    void logMessage(FileUtil.LogFile logFile, String msg) {
        // The filter is tested against the raw message before the prefix and timestamp are added;
        // a message that does not match is dropped without notice.
        if ((m_filter != null) && (!msg.matches(m_filter))) {
            return;
        }
        
        StringBuffer msgBuffer = new StringBuffer(1024);
        
        // Example: logger "a.b" with time "HH:mm" writes "[a.b 12:30] text" plus the line
        // separator, while the default root logger writes just "text".
        if (loggerName != null) {
            msgBuffer.append('[').append(loggerName);
            
            if (m_dateFormat != null) {
                msgBuffer.append(' ').append(m_dateFormat.format(new Date()));
            }
        
            msgBuffer.append("] "); 
        }
        
        msgBuffer.append(msg).append(ObjectDbInfo.lineSeparator);
        
        String msgStr = msgBuffer.toString();
        
        // Only while init() reads the configuration is no log file open.
        if (logFile == null) {
            System.err.print(msgStr);
            return;
        }

        logFile.writeLine(msgStr);
        
        // The stdout echo runs only after a file write, so a message sent to System.err is never
        // echoed.
        if (m_shouldWriteToStdOut) {
            System.out.print(msgStr);
        }
    }

    /**
     *  Return a common internal exception as follows:
     *   - JDO specified JDOFatalInternalException
     */
    public static
    RuntimeException newInternalException() {
        // Logged through the root logger at FATAL, so it reaches error.log unless the root level
        // is OFF.
        RuntimeException exception = 
            new JDOFatalInternalException();

        ms_rootLogger.logFatal(exception);

        return exception;
    }

    public static
    RuntimeException newInternalException(String message) {
        RuntimeException exception = 
            new JDOFatalInternalException(message);

        ms_rootLogger.logFatal(exception);

        return exception;
    }

    public static
    RuntimeException newInternalException(Throwable cause) {
        // The cause is logged first and the wrapper second, giving two stack traces; only the
        // cause's message is carried over, and the cause is not attached to the new exception.
        ms_rootLogger.logFatal(cause);

        String message = cause.getMessage();
        RuntimeException exception = 
            new JDOFatalInternalException(message);

        ms_rootLogger.logFatal(exception);

        return exception;
    }

    public static
    RuntimeException newFatalDataStoreException(String message) {
        RuntimeException exception = 
            new JDOFatalDataStoreException(message);

        // Logged at fatal level, like the two-argument overload.
        ms_rootLogger.logFatal(exception);

        return exception;
    }

    public static
    RuntimeException newFatalDataStoreException(String message, Throwable cause) {
        // Cause and wrapper are each logged, and here the cause is also attached to the new
        // exception.
        ms_rootLogger.logFatal(cause);

        RuntimeException exception = 
            new JDOFatalDataStoreException(message, cause);

        ms_rootLogger.logFatal(exception);

        return exception;
    }

    public static
    RuntimeException newDataStoreException(String message) {
        // Data-store and user errors are logged at ERROR, so a root logger set to FATAL suppresses
        // them while the fatal factories still write.
        RuntimeException exception = 
            new JDODataStoreException(message);

        ms_rootLogger.logError(exception);

        return exception;
    }

    public static
    RuntimeException newDataStoreException(String message, Throwable cause) {
        // The cause is logged before the wrapper, and both are logged at ERROR.
        ms_rootLogger.logError(cause);

        RuntimeException exception = 
            new JDODataStoreException(message, cause);

        ms_rootLogger.logError(exception);

        return exception;
    }


    /**
     *  Return a common user exception as follows:
     *   - JDO specified JDOFatalUserException
     */
    public static
    RuntimeException newFatalUserException(String message) {
        // Logged at FATAL, unlike newUserException, which logs at ERROR.
        RuntimeException exception = 
            new JDOFatalUserException(message);

        ms_rootLogger.logFatal(exception);

        return exception;
    }

    /**
     *  Return a common user exception as follows:
     *   - JDO specified JDOUserException
     */
    public static
    RuntimeException newUserException(String message) {
        RuntimeException exception = 
            new JDOUserException(message);

        ms_rootLogger.logError(exception);

        return exception;
    }

    public static
    RuntimeException newUserException(String message, Object failedObject) {
        // The failed object is passed as is.
        RuntimeException exception = 
            new JDOUserException(message, failedObject);

        ms_rootLogger.logError(exception);

        return exception;
    }

    public static
    RuntimeException newUserException(String message, Throwable cause) {
        // The cause is logged before the wrapper, and both are logged at ERROR.
        ms_rootLogger.logError(cause);

        RuntimeException exception = 
            new JDOUserException(message, cause);

        ms_rootLogger.logError(exception);

        return exception;
    }

    public static
    RuntimeException newUnsupportedOptionException(String message) {
        // Logged at ERROR, like the other non-fatal factories.
        RuntimeException exception = 
            new JDOUnsupportedOptionException(message);

        ms_rootLogger.logError(exception);

        return exception;
    }

    /**
     *  Notify about exception by logging it in to the error log file,
     *  or rethrow a new JDO exception of the same type.
     */
    public static 
    RuntimeException onError(RuntimeException exception) {
        // Internal exceptions are already logged when they are created
        if (exception instanceof JDOFatalInternalException) {
            return exception;
        }
        
        else if (exception instanceof JDOException) {
            // An exception whose exact class is listed below is thrown again as a new instance
            // with the same message and nested exceptions, so in that case this method throws
            // instead of returning.
            String message = exception.getMessage();

            JDOException jdoex = (JDOException) exception;
            // The == comparison with getClass() matches only the exact class, so subclasses of
            // these JDO types match no line and fall through.
            Class type = exception.getClass();
            Throwable[] causes = jdoex.getNestedExceptions();
            Object failedObject = jdoex.getFailedObject();
            
            if (type == JDOException.class                  ) { throw new JDOException             (     message, causes, failedObject); }
            if (type == JDOFatalInternalException.class     ) { throw new JDOFatalInternalException(     message, causes              ); }
            if (type == JDOFatalException.class             ) { throw new JDOFatalException        (     message, causes, failedObject); }
                                               
            if (type == JDOCanRetryException.class          ) { throw new JDOCanRetryException     (     message, causes, failedObject); }
            if (type == JDOUserException.class              ) { throw new JDOUserException         (     message, causes, failedObject); }
            if (type == JDOFatalUserException.class         ) { throw new JDOFatalUserException    (     message, causes, failedObject); }
                                               
            if (type == JDODataStoreException.class         ) { throw new JDODataStoreException     (     message, causes, failedObject); }
            if (type == JDOFatalDataStoreException.class    ) { throw new JDOFatalDataStoreException(     message, causes              ); }
            if (type == JDOUnsupportedOptionException.class ) { throw new JDOUnsupportedOptionException(  message, causes              ); }
        }

        // Non-JDO exceptions and unlisted JDO subclasses are logged at FATAL and returned, which
        // is why callers write throw Logger.onError(e).
        ms_rootLogger.logFatal(exception);

        return exception;
    }
}
