/*
 * Writes captured log lines as UTF-8 text to a file in an external-storage directory named after
 * the app's package. The file is opened at construction, by enable(true) and by roll, and is
 * closed and reopened whenever a write fails. Each log call checks whether six hours have passed
 * since the last open and, if so, switches to a new minute-stamped file. Every open first deletes
 * this class's files that are older than four days. The stream and its creation time are shared
 * state guarded by lock.
 */
package com.ralrelix.logging.capture.dests;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ralrelix.logging.capture.LogCapture;
import com.ralrelix.logging.capture.LogDest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class will log messages to SDCard files.  This is just one possible implementation of
 * where to log the messages.
 *
 */
public class SDCardFiles implements LogDest {
    /**
     * Rotation age is 6 h, which is 21,600,000 ms, compared against lastFileCreation in
     * rotateLogFile.
     */
    private static final int HOURS_IN_SINGLE_LOG_FILE = 6;
    /**
     * Retention is 4 days, which is 345,600,000 ms and still fits in int arithmetic.
     */
    private static final int DAYS_OF_LOGS_TO_KEEP = 4;
    private static final String LOG_TAG = "File Logging";

    /**
     * Guards out for writes, flushes, closing and reopening.
     */
    Object lock = new Object();

    /**
     * Null while closed or after a failed open; logLine, flush and roll then do nothing.
     */
    OutputStream out;
    static byte[] eol;

    static {
        try {
            // Encoded once, so every written line ends with the platform separator's bytes.
            eol = System.getProperty("line.separator").getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            //Can't happen
        }
    }

    Context appContext;
    /**
     * Wall-clock time of the last successful open, which drives rotation.
     */
    long lastFileCreation;

    public SDCardFiles(Context appContext) {
        // Holds the application context, which is used only for the package name in logDirName.
        this.appContext = appContext.getApplicationContext();
        // Opening here means logging starts enabled without a call to enable.
        open();
    }

    public void enable(boolean enabled) {
        try {
            synchronized (lock) {
                // Closes first in both cases, so enable(true) on an open destination moves to a
                // freshly opened file.
                close();
                if (enabled) {
                    open();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Log saving setup failed", e);
        }

    }

    /**
     * Writes nothing and accepts every entry; it only gives rotation a chance while a file is
     * open.
     */
    public boolean log(LogCapture.LogEntry entry) {
        if (out != null) {
            rotateLogFile();
        }

        return true;

    }

    public void logLine(String line) {
        synchronized (lock) {
            if (out == null || line == null) {
                return;
            }
            try {
                byte[] bytes = line.getBytes("UTF8");
                out.write(bytes);
                out.write(eol);
                // Flushing per line sends each line to the file at once instead of leaving it in
                // the buffer.
                out.flush();
            } catch (UnsupportedEncodingException e) {
                //Can't happen
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to save log message [" + e.getClass().getSimpleName() +
                                        "/" + e.getMessage() + "]: " + line);
                // A failed write closes the stream and opens again; within the same minute this
                // reopens the same name and appends to it.
                reopen();
            }
        }
    }

    public void flush() {
        synchronized (lock) {
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "failed to flush log file", e);

                }
            }
        }
    }

    //Called to tell the implementation that it's time to roll, i.e. to
    //send all the data in the current buffer off and start a new buffer.
    public void roll() {
        synchronized (lock) {
            if (out != null) {
                // Only an open destination is reopened, so a disabled one stays closed.
                reopen();
            }
        }
    }

    //Called when the capture is being shutdown.
    public void shutdown() {
        close();
    }

    //Open and prepare us for writing files.
    private void open() {
        // Directory lookup, cleanup and naming run outside the lock; only assigning out and the
        // timestamp are guarded.
        File logDir = getLogDir();
        if (logDir != null) {
            cleanupLogDir(logDir);
            File logFile = getLogFile(logDir);
            Log.i(LOG_TAG, "Saving logs to: " + logFile.getAbsolutePath());
            synchronized (lock) {
                try {
                    // The file is appended to, so a reopen within the same minute (whose name it
                    // shares) keeps what was written.
                    out = new BufferedOutputStream(new FileOutputStream(logFile, true));
                    lastFileCreation = System.currentTimeMillis();
                    // Wakes any threads waiting on lock once a stream is available.
                    lock.notifyAll();
                    Log.i(LOG_TAG, "Writing logs to file: " + logFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to setup log file: " + logFile.getAbsolutePath(), e);
                }
            }
        } else {
            Log.w(LOG_TAG, "Unable to get log file directory");
        }
    }

    //Close us.
    private void close() {
        synchronized (lock) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "failed to close log file", e);
                } finally {
                    // Clears out even when close throws, so later calls see the closed state.
                    out = null;
                }
            }
        }
    }

    private void reopen() {
        close();
        open();
    }

    protected void rotateLogFile() {
        //If the current log file should be started a new one then create a
        // new file.
        synchronized (lock) {
            // Example: after an open at time T, a log call at T + 6 h + 1 ms closes the file and
            // opens one with a new minute stamp.
            if (lastFileCreation < System.currentTimeMillis() -
                        (HOURS_IN_SINGLE_LOG_FILE * 3600 * 1000)) {
                close();
                open();
            }
        }
    }


    protected void cleanupLogDir(File dir) {
        if (dir == null) {
            Log.w(LOG_TAG, "No directory found to cleanup");
            return;
        }
        try {
            //Cleanup old logs
            File[] files = dir.listFiles();
            for (File file : files) {
                if (!file.isHidden() && !file.isDirectory()) {
                    // Only visible plain files whose names start with the base name are
                    // candidates; everything else is left alone.
                    if (file.getName().startsWith(baseLogFileName())) {
                        //If this file is older than some timeout, delete it
                        if (file.lastModified() <
                                System.currentTimeMillis() -
                                        (DAYS_OF_LOGS_TO_KEEP * 24 * 3600 * 1000)) {
                            file.delete();
                            Log.i(LOG_TAG, "Removed old log file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to cleanup log dir", e);
        }
    }

    protected File getLogFile(File dir) {
        // Example: 1,700,000,000,000 ms gives 28,333,333 whole minutes, so the file is named
        // "log-28333333".
        File logFile = new File(dir, baseLogFileName() + "-" +
                (System.currentTimeMillis() / 1000 / 60)); //One min resolution!
        Log.i(LOG_TAG, "Capturing logs to: " + logFile.getAbsolutePath() + "...");

        return logFile;
    }

    protected File getLogDir() {
        String extStorageState = Environment.getExternalStorageState();
        Log.i(LOG_TAG, "MediaState: " + extStorageState);

        File extStorage = Environment.getExternalStorageDirectory();
        if (extStorage == null) {
            Log.w(LOG_TAG, "No storage card to log to");
            return null;
        }

        File logDir = new File(extStorage, logDirName());
        // The result of mkdirs is not used; the existence check below decides.
        logDir.mkdirs();
        if (!logDir.exists()) {
            Log.w(LOG_TAG, "Can't create logging directory: " + logDir.getAbsolutePath());
            return null;
        }

        // The probe name uses the millisecond remainder, which is 0 to 999.
        File test = new File(logDir, "test-" + (System.currentTimeMillis() % 1000));
        try {
            // A probe that stays unwritable is only logged, while an IOException from
            // createNewFile makes the method return null.
            if (!test.exists() && !test.canWrite()) {
                test.createNewFile();
                if (!test.canWrite()) {
                    Log.w(LOG_TAG, "Can't write logs to file: " + test);
                }
                test.delete();
            }
        } catch (IOException ioe) {
            Log.w(LOG_TAG, "Can't write logs to: " + logDir.getAbsolutePath());
            return null;
        }

        // An unwritable directory is only warned about here and is still returned.
        if (!logDir.canWrite()) {
            Log.w(LOG_TAG, "Can't write logs to: " + logDir.getAbsolutePath());
        }

        return logDir;
    }

    protected String logDirName() {
        if (appContext == null) {
            // Fallback directory name used when no context is held.
            return "gimbal-logs";
        } else {
            return appContext.getPackageName();
        }
    }

    /**
     * Used both for naming in getLogFile and for matching in cleanupLogDir, so changing it changes
     * which files cleanup deletes.
     */
    protected static String baseLogFileName() {
        return "log";
    }
}
