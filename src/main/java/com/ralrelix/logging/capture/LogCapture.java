/*
 * Turns log calls into LogEntry records and fans each one out to the registered LogDest
 * destinations. An entry is built only when at least one destination is registered. notifyDests
 * then formats it into one summary line plus stack lines for each destination that accepts it, and
 * flushDests flushes all of them straight after. The destinations sit in one static list shared by
 * the add, remove and roll methods, and removeDest shuts down what it removes.
 */
package com.ralrelix.logging.capture;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogCapture {
    private static final String LOG_TAG = "Log Capture";

    static Context appContext;
    static Object lock = new Object();
    
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * level must be non-null because equals is called on it; logger is read here only when the
     * level is exactly "ERROR".
     */
    public static void capture(String level, String logger, String msg) {
        // Errors from "denali" loggers are not captured
        if (level.equals("ERROR") && logger.contains("denali")) {
            return;
        }
        capture(level, logger, msg, null);
    }

    /**
     * Synchronized on the class, so entries from different threads are built, numbered and written
     * one at a time.
     */
    public static synchronized void capture(String level, String logger, String msg, Throwable t) {
        // With no destinations nothing is built and the call just returns.
        if (dests.size() > 0) {
            LogEntry le = new LogEntry();
            le.setTime(System.currentTimeMillis());
            le.setLevel(level);
            le.setLogger(logger);
            le.setThread(Thread.currentThread().getName());
            le.setMsg(limit(msg));

            if (t != null) {
                le.setException(t.getClass().getName());
                le.setError(t.getMessage());

                stack(le, t);
            }

            logEntry(le);
        }
    }


    /**
     * Flattens the throwable and each cause into lines: a header per throwable, later ones
     * prefixed "Caused by: ", each followed by frames as "    at class.method(file:line)".
     */
    protected static void stack(LogEntry le, Throwable t) {
        try {
            List<String> list = new ArrayList<String>();

            boolean first = true;
            while (t != null) {
                // Every line gets ": " plus the message, which may print "null".
                String desc = t.getClass().getName() + ": " + t.getMessage();
                if (first) {
                    list.add(desc);
                } else {
                    list.add("Caused by: "+ desc);
                }
                first = false;

                StackTraceElement[] stack = t.getStackTrace();
                if (stack != null) {
                    for (StackTraceElement ste : stack) {
                        list.add("    at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                    }
                }

                t = t.getCause();
            }

            le.setStack(list.toArray(new String[]{}));
        } catch (Exception e2) {
            Log.w(LOG_TAG, "Unable to capture stack");
        }
    }


    private static void logEntry(LogEntry le) {
        notifyDests(le);
        flushDests();
    }



    /**
     * Drops leading package segments while keeping at least 20 trailing characters; for
     * "com.ralrelix.logging.capture.LogCapture" it returns "logging.capture.LogCapture".
     */
    protected static String shortName(String x) {
        if (x == null) return null;
        int po = x.lastIndexOf(".");
        if (po < 0) return x;
        // x.length() - po counts the dot itself; the loop steps back one dot at a time until that
        // count reaches 20, and returns the whole name if it runs out of dots.
        while (x.length() - po < 20) {
            po = x.lastIndexOf(".", po -1);
            if (po < 0) return x;
        }
	return x.substring(po+1);
    }



    /**
     * Does nothing.
     */
    protected static void saveLine(String msg) throws IOException {
    }

    /**
     * Truncates messages of 2000 characters or more.
     */
    protected static String limit(String msg) {
        if (msg == null) return msg;
        // The result is the first 2000 characters plus " ....", 2005 in all; null passes through
        // unchanged.
        if (msg.length() < 2000) return msg;
        return msg.substring(0, 2000) +" ....";
    }



    /**
     * Shared counter behind LogEntry ids, starting at 0 and advanced once for every LogEntry
     * constructed.
     */
    static long nextId = 0;
    
    public static class LogEntry {
        public long id = nextId++;
        long time;
        String logger;
        String level;
        String thread;
        String msg;
        String exception;
        String error;
        String[] stack;
        
        public long getTime() {
            return time;
        }
        
        public void setTime(long time) {
            this.time = time;
        }
        
        public String getLogger() {
            return logger;
        }
        
        public void setLogger(String logger) {
            this.logger = logger;
        }
        
        public String getLevel() {
            return level;
        }
        
        public void setLevel(String level) {
            this.level = level;
        }
        
        public String getThread() {
            return thread;
        }
        
        public void setThread(String thread) {
            this.thread = thread;
        }
        
        public String getMsg() {
            return msg;
        }
        
        public void setMsg(String msg) {
            this.msg = msg;
        }
        
        public String getException() {
            return exception;
        }
        
        public void setException(String exception) {
            this.exception = exception;
        }
        
        public String getError() {
            return error;
        }
        
        public void setError(String error) {
            this.error = error;
        }
        
        public String[] getStack() {
            return stack;
        }
        
        public void setStack(String[] stack) {
            this.stack = stack;
        }
    }


    /**
     * Copied on each change, so capture, flush and roll iterate a snapshot while destinations are
     * added or removed.
     */
    static List<LogDest> dests = new CopyOnWriteArrayList<LogDest>();

    /**
     * Only destinations whose log returns true get lines: one formatted summary line, then one
     * line per stored stack entry.
     */
    public static void notifyDests(LogEntry le) {
        if (dests.size() > 0) {
            for (LogDest ld : dests) {
                try {
                    if (ld.log(le)) {
                        String msg = le.getMsg();
                        // A leading tag is stripped when its "] " starts at index 1 to 29: "[net]
                        // done" gives po 4 and leaves "done", while a later or missing "] " keeps
                        // the whole message.
                        if (msg != null && msg.startsWith("[")) {
                            int po = msg.indexOf("] ");
                            if (po > 0 && po < 30) {
                                msg = msg.substring(po + 2);
                            }
                        }

                        // Local time with milliseconds, level right-aligned in 5 columns,
                        // shortened logger left-aligned in 35, bracketed thread in 25, then the
                        // message; longer values are padded, not cut.
                        String l = String.format("%s:  %5s %-35s [%-25s]   %s", Rfc3339DateTime.local(le.getTime(), true), le.getLevel(), shortName(le.getLogger()), le.getThread(), limit(msg));
                        ld.logLine(l);

                        if (le.getStack() != null) {
                            for (String s : le.getStack()) {
                                ld.logLine(s);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing destination is logged and skipped, so the rest still receive the
                    // entry.
                    Log.w(LOG_TAG, "Listener failed", e);
                }
            }
        }
    }

    public static void flushDests() {
        if (dests.size() > 0) {
            for (LogDest ld : dests) {
                try {
                    ld.flush();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Listener failed", e);
                }
            }
        }
    }


    /**
     * Duplicates are accepted; a destination added twice receives every entry twice.
     */
    public static void addDest(LogDest ld) {
        dests.add(ld);
    }
    
    /**
     * Removes only the first occurrence, and calls shutdown only if the destination was present.
     */
    public static void removeDest(LogDest ld) {
        if (dests.remove(ld)) {
            ld.shutdown();
        }
    }

    /**
     * Matches the exact runtime class, not subclasses, and shuts down every match; the iterator
     * walks a snapshot, so removing through the list does not disturb the loop.
     */
    public static void removeDest(Class<? extends LogDest> cls) {
        ListIterator<LogDest> it = dests.listIterator();
        while (it.hasNext()) {
            LogDest ld = it.next();
            if (ld.getClass() == cls) {
                dests.remove(ld);
                ld.shutdown();
            }
        }
    }



    /**
     * Exceptions from a destination's roll are not caught here, so they skip later destinations
     * and reach the caller.
     */
    public static void roll() {
        if (dests.size() > 0) {
            for (LogDest ld : dests) {
                ld.roll();
            }
        }
    }

}
