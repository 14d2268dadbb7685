package org.slf4j.impl;

/**
 * The one level setting that every AndroidLogger reads, so a level set later applies to loggers
 * made earlier. Until a level is set, WARN and above are enabled.
 */
public class LogLevelConfig {
    private static final LogLevelConfig instance = new LogLevelConfig();

    /**
     * Volatile so a level set on one thread is seen at once by loggers used on other threads.
     */
    private volatile LogLevel level = LogLevel.WARN;

    public static LogLevelConfig getInstance() {
        return instance;
    }

    public static void setLogLevel(LogLevel level) {
        instance.level = level;
    }

    public boolean isTraceEnabled() {
        return isEnabled(LogLevel.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(LogLevel.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(LogLevel.INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabled(LogLevel.WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabled(LogLevel.ERROR);
    }

    private boolean isEnabled(LogLevel wanted) {
        // Enabled when the set level is at or before the wanted one: with INFO set, WARN passes
        // and DEBUG doesn't.
        return level.compareTo(wanted) <= 0;
    }
}
