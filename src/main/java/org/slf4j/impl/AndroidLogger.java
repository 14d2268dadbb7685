/*
 * Implements the SLF4J logger API on Android: each enabled call writes to Logcat under a short tag
 * and also hands the level name, full logger name, message and any throwable to
 * LogCapture.capture. Level checks go to the LogLevelConfig instance fetched at construction, so
 * nothing is formatted or logged when a level is off. Format overloads expand placeholders with
 * MessageFormatter and prefix a padded thread label from thread(), which caches labels per thread
 * name in a map shared by all calls on this logger. A throwable found among the arguments is
 * printed to standard error before being captured.
 */
package org.slf4j.impl;

import android.util.Log;

import com.ralrelix.logging.capture.LogCapture;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * A simple logging class for Android that prefixes the log messages with the thread name
 * and formats messages using MessageFormatter. Each message is also passed to LogCapture.
 */
public class AndroidLogger
        extends MarkerIgnoringBase {

    private static final long serialVersionUID = -1227274521521287937L;

    protected String shortName;
    protected LogLevelConfig config;

    /**
     * The tag is "G." plus the text after the last dot: com.example.net.Client gives G.Client, and
     * a name with no dot, such as Main, gives G.Main.
     */
    AndroidLogger(String name) {
        this.name = name;
        //Log tag limited to about 23 chars - format: G.<last name segment>
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            this.shortName = "G." + name.substring(dot + 1);
        } else {
            this.shortName = "G." + name;
        }
        // Each isXEnabled call queries this object instead of a cached flag.
        config = LogLevelConfig.getInstance();
    }

    @Override
    public boolean isTraceEnabled() {
        return config.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        if (isTraceEnabled()) {
            // Plain messages get the thread label in Logcat, but LogCapture receives them without
            // it.
            Log.v(shortName, thread() + msg);
            LogCapture.capture("TRACE", name, msg);
        }
    }

    @Override
    public void trace(String format, Object arg) {
        if (isTraceEnabled()) {
            Log.v(shortName, format(format, arg, null));
            // If arg is a Throwable, throwable() prints its stack trace and it is passed on to
            // LogCapture; otherwise null is passed.
            LogCapture.capture("TRACE", name, format(format, arg, null), throwable(arg));
        }
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            Log.v(shortName, format(format, arg1, arg2));
            // Only arg2 is checked, so a Throwable in arg1 is formatted into the text but not
            // captured as a throwable.
            LogCapture.capture("TRACE", name, format(format, arg1, arg2), throwable(arg2));
        }
    }

    @Override
    public void trace(String format, Object[] argArray) {
        if (isTraceEnabled()) {
            Log.v(shortName, format(format, argArray));
            // lastThrowable looks only at the final element, so {id, ex} captures ex.
            LogCapture.capture("TRACE", name, format(format, argArray), lastThrowable(argArray));
        }
    }

    @Override
    public void trace(String msg, Throwable t) {
        if (isTraceEnabled()) {
            Log.v(shortName, thread() + msg, t);
            // Called only to print t's stack trace; its return value is unused.
            throwable(t);
            LogCapture.capture("TRACE", name, msg, t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return config.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        if (isDebugEnabled()) {
            // Same pattern as trace at Logcat debug priority; LogCapture gets the upper-case level
            // name.
            Log.d(shortName, thread() + msg);
            LogCapture.capture("DEBUG", name, msg);
        }
    }

    @Override
    public void debug(String format, Object arg) {
        if (isDebugEnabled()) {
            Log.d(shortName, format(format, arg, null));
            LogCapture.capture("DEBUG", name, format(format, arg, null), throwable(arg));
        }
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            Log.d(shortName, format(format, arg1, arg2));
            LogCapture.capture("DEBUG", name, format(format, arg1, arg2), throwable(arg2));
        }
    }

    @Override
    public void debug(String format, Object[] argArray) {
        if (isDebugEnabled()) {
            Log.d(shortName, format(format, argArray));
            LogCapture.capture("DEBUG", name, format(format, argArray), lastThrowable(argArray));
        }
    }

    @Override
    public void debug(String msg, Throwable t) {
        if (isDebugEnabled()) {
            Log.d(shortName, thread() + msg, t);
            throwable(t);
            LogCapture.capture("DEBUG", name, msg, t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return config.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        if (isInfoEnabled()) {
            Log.i(shortName, thread() + msg);
            LogCapture.capture("INFO", name, msg);
        }
    }

    @Override
    public void info(String format, Object arg) {
        if (isInfoEnabled()) {
            Log.i(shortName, format(format, arg, null));
            LogCapture.capture("INFO", name, format(format, arg, null), throwable(arg));
        }
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            Log.i(shortName, format(format, arg1, arg2));
            LogCapture.capture("INFO", name, format(format, arg1, arg2), throwable(arg2));
        }
    }

    @Override
    public void info(String format, Object[] argArray) {
        if (isInfoEnabled()) {
            Log.i(shortName, format(format, argArray));
            LogCapture.capture("INFO", this.name, format(format, argArray), lastThrowable(argArray));
        }
    }

    @Override
    public void info(String msg, Throwable t) {
        if (isInfoEnabled()) {
            Log.i(shortName, thread() + msg, t);
            throwable(t);
            LogCapture.capture("INFO", this.name, msg, t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return config.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        if (isWarnEnabled()) {
            Log.w(shortName, thread() + msg);
            LogCapture.capture("WARN", this.name, msg);
        }
    }

    @Override
    public void warn(String format, Object arg) {
        if (isWarnEnabled()) {
            Log.w(shortName, format(format, arg, null));
            LogCapture.capture("WARN", name, format(format, arg, null), throwable(arg));
        }
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            Log.w(shortName, format(format, arg1, arg2));
            LogCapture.capture("WARN", name, format(format, arg1, arg2), throwable(arg2));
        }
    }

    @Override
    public void warn(String format, Object[] argArray) {
        if (isWarnEnabled()) {
            Log.w(shortName, format(format, argArray));
            LogCapture.capture("WARN", name, format(format, argArray), lastThrowable(argArray));
        }
    }

    @Override
    public void warn(String msg, Throwable t) {
        if (isWarnEnabled()) {
            Log.w(shortName, thread() + msg, t);
            throwable(t);
            LogCapture.capture("WARN", name, msg, t);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return config.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        if (isErrorEnabled()) {
            Log.e(shortName, thread() + msg);
            LogCapture.capture("ERROR", name, msg);
        }
    }

    @Override
    public void error(String format, Object arg1) {
        if (isErrorEnabled()) {
            Log.e(shortName, format(format, arg1, null));
            LogCapture.capture("ERROR", name, format(format, arg1, null), throwable(arg1));
        }
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            Log.e(shortName, format(format, arg1, arg2));
            LogCapture.capture("ERROR", name, format(format, arg1, arg2), throwable(arg2));
        }
    }

    @Override
    public void error(String format, Object[] argArray) {
        if (isErrorEnabled()) {
            Log.e(shortName, format(format, argArray));
            LogCapture.capture("ERROR", name, format(format, argArray), lastThrowable(argArray));
        }
    }

    @Override
    public void error(String msg, Throwable t) {
        if (isErrorEnabled()) {
            // Unlike the other Throwable overloads, Logcat receives msg without the thread label.
            Log.e(shortName, msg, t);
            throwable(t);
            LogCapture.capture("ERROR", name, msg, t);
        }
    }

    private String format(String format, Object arg1, Object arg2) {
        // Example: format("took {} ms", 42, null) on thread main returns main's label followed by
        // "took 42 ms".
        return thread() + MessageFormatter.format(format, arg1, arg2).getMessage();
    }

    private String format(String format, Object[] args) {
        return thread() + MessageFormatter.arrayFormat(format, args).getMessage();
    }

    private Throwable lastThrowable(Object[] argArray) {
        // A null or empty argument array yields no throwable.
        if (argArray == null) {
            return null;
        }
        if (argArray.length < 1) {
            return null;
        }
        Object last = argArray[argArray.length - 1];
        return throwable(last);
    }

    private Throwable throwable(Object last) {
        if (!(last instanceof Throwable)) {
            return null;
        }
        Throwable t = (Throwable) last;
        // On every match the stack trace also goes to standard error, in addition to Logcat and
        // LogCapture.
        t.printStackTrace();
        return t;
    }

    /*
     * Caches the padded thread label per thread name so the same string is
     * reused for each message from that thread.
     */
    private synchronized String thread() {
        // Synchronized on this logger because the HashMap is shared by calls that can come from
        // any thread.
        String name = Thread.currentThread().getName();
        String display = threadStrings.get(name);
        if (display == null) {
            // lastClear starts at 0, so the first miss clears the still-empty map and starts the
            // clock; after that the map is cleared only on a miss more than 3600000 ms after the
            // last clear.
            if (lastClear < System.currentTimeMillis() - 3600000) {
                // Every hour we clear out the threads
                threadStrings.clear();
                lastClear = System.currentTimeMillis();
            }
            // Pads or cuts the name to 24 characters after the bracket: thread main gives "[main",
            // 20 spaces and "] ", 27 characters in all, and a 30-character name keeps its first
            // 24.
            display = ("[" + name + "                                                  ").substring(0, 25) + "] ";
            threadStrings.put(name, display);
        }
        return display;
    }

    /**
     * Keyed by thread name, so threads with the same name share one label.
     */
    Map<String, String> threadStrings = new HashMap<String, String>();

    long lastClear;
}
