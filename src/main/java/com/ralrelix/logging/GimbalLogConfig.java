package com.ralrelix.logging;

import android.content.Context;
import android.util.Log;

import com.ralrelix.logging.capture.LogCapture;
import com.ralrelix.logging.capture.dests.SDCardFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.LogLevel;
import org.slf4j.impl.LogLevelConfig;

/**
 * Static entry points that map Gimbal log settings onto the SLF4J binding's level config and onto
 * LogCapture destinations.
 */
public class GimbalLogConfig {
    public static void setLogLevel(GimbalLogLevel logLevel) {
        LogLevelConfig.setLogLevel(mapLogLevel(logLevel));
    }

    /**
     * Method to turn on file logging.
     * @param context the context for LogCapture to use
     */
    public static void enableFileLogging(Context context) {
        // The context must be set before the destination is added so capture has it as soon as
        // lines arrive.
        LogCapture.setAppContext(context);
        // The hook is added once; calling this again reuses the existing hook but still adds
        // another SDCardFiles destination.
        setupShutdownHook();
        LogCapture.addDest(new SDCardFiles(context));

    }

    /**
     * Method to turn off file logging.
     */
    public static void disableFileLogging() {
        // Removing the hook first means no roll runs at exit once file logging is off.
        removeShutdownHook();
        // Removes every destination whose class is exactly SDCardFiles and shuts each one down.
        LogCapture.removeDest(SDCardFiles.class);
    }


    /**
     * Uncaught failures are logged under the logger name "UNCAUGHT".
     */
    private static final Logger uncaught = LoggerFactory.getLogger("UNCAUGHT");

    public static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private static Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;
    /**
     * Method to enable logging of uncaught exceptions. The handler is only installed
     * if none has been installed yet.
     */
    public static void enableUncaughtExceptionLogging() {
        // A non-null handler means one is already installed, so repeated calls do not replace it.
        if (uncaughtExceptionHandler == null) {
            previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable t) {
                    uncaught.error("Thread " + thread.getName() + " failed", t);
                    // Rolls the destinations so the error just logged is persisted before the
                    // thread dies.
                    LogCapture.roll();
                    // Hands on to the handler that was installed before, so the platform's own
                    // crash handling still runs; with none, rethrows so the runtime reports it.
                    if (previousUncaughtExceptionHandler != null) {
                        previousUncaughtExceptionHandler.uncaughtException(thread, t);
                    } else {
                        throw new RuntimeException("Thread " + thread.getName() + " failed", t);
                    }
                }
            };

            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
    }


    /**
     * Method to disable logging of uncaught exceptions.
     */
    public static void disableUncaughtExceptionLogging() {
        // Puts back the handler from before enabling, even if a different one was installed by
        // other code since.
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
        uncaughtExceptionHandler = null;
        previousUncaughtExceptionHandler = null;
    }


    public static Thread shutdownHook;
    private static void setupShutdownHook() {
        if (shutdownHook == null) {
            shutdownHook = new Thread() {
                @Override
                public void run() {
                    Log.i("SHUTDOWN", "--- Shutdown Hook for LogCapture");
                    LogCapture.roll();
                }
            };

            // The hook runs at JVM exit and rolls all destinations.
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    private static void removeShutdownHook() {
        if (shutdownHook != null) {
            // The field is nulled so a later enable can register a fresh hook.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
        }
    }

    /**
     * Any level not listed falls back to WARN.
     */
    private static LogLevel mapLogLevel(GimbalLogLevel level) {
        switch (level) {
            case TRACE:
                return LogLevel.TRACE;
            case DEBUG:
                return LogLevel.DEBUG;
            case INFO:
                return LogLevel.INFO;
            case WARN:
                return LogLevel.WARN;
            case ERROR:
                return LogLevel.ERROR;
            default:
                return LogLevel.WARN;
        }
    }
}
