package com.ralrelix.logging.capture.dests;

import android.content.Context;
import android.util.Log;

import com.ralrelix.logging.capture.LogCapture;
import com.ralrelix.logging.capture.LogDest;
import com.ralrelix.logging.capture.rest.Requester;
import com.ralrelix.logging.capture.rest.RestException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class will log messages to files within the app data dir which can later be
 * uploaded.
 *
 */
public class Upload implements LogDest, Runnable {
    private static final String LOG_TAG = "----- Log Debug";
    private static final String prefix = "debug-";
    private static final String extension = ".txt";

    /**
     * Lines are ended with the platform separator.
     */
    static String eol = System.getProperty("line.separator");

    private Object lock = new Object();

    private String host;
    private String appId;
    private String appInstance;
    private String authToken;

    private Writer current;
    private List<Long> fileTimes;
    private Thread thread;

    private Context appContext;

    //Used to filter out the debug messages to upload to the host.
    private Set<String> loggers = new HashSet<String>();

    public Upload(Context appContext, String host, String authToken, String appId, String appInstance) {
        this.appContext = appContext.getApplicationContext();
        this.host = host;
        this.authToken = authToken;
        setAppInfo(appId, appInstance);
        Log.i(LOG_TAG, "Uploading logs to url: " + getUrl());
    }

    public Upload setAppInfo(String appId, String appInstance) {
        this.appId = appId;
        this.appInstance = appInstance;
        Log.i(LOG_TAG, "Now uploading logs to url: " + getUrl());
        return this;
    }

    /**
     * Replaces the previous filter; null clears it. Names are split on commas and not trimmed, so
     * "a, b" keeps " b" with its leading space.
     */
    public Upload setUploadableLoggers(String loggers) {
        this.loggers.clear();
        if (loggers != null) {
            for (String logger : loggers.split(",")) {
                this.loggers.add(logger);
            }
        }

        return this;
    }

    public boolean log(LogCapture.LogEntry entry) {
        //If no loggers specified, then all is true.
        return loggers.size() == 0 || loggers.contains(entry.getLogger());

    }

    public synchronized void logLine(String line) {
        if (line == null) {
            return;
        }
        try {
            // Lines always go to the newest file, which is opened in append mode.
            Writer current = getCurrent();
            current.append(line).append(eol);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to save debug message [" + e.getClass().getSimpleName() +
                "/" + e.getMessage() + "]: " + line);
        }
    }

    public synchronized void flush() {
        try {
            Writer current = getCurrent();
            current.flush();

            //Now start a thread to upload it in a delayed fashion.
            start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to flush [" + e.getClass().getSimpleName() +
                "/" + e.getMessage() + "]");
        }
    }

    //Called to tell the implementation that it's time to roll, i.e. to
    //send all the data in the current buffer off and start a new buffer.
    public void roll() {
        try {
            // The returned file is ignored; the call only starts a new file so the current one is
            // no longer written to.
            getUploadable();
        } catch (IOException e) {
        }
    }

    //Called when the capture is being shutdown.
    public void shutdown() {
        try {
            closeCurrent();
        } catch (IOException e) {
        }
    }

    /**
     * fileTimes is kept sorted oldest first; the last entry is the file being written.
     */
    private synchronized Writer getCurrent() throws IOException {
        if (current == null) {
            getFileTimes();
            if (fileTimes.size() > 0) {
                current = new FileWriter(getFile(fileTimes.get(fileTimes.size() - 1)), true);
            } else {
                File next = addFile();
                current = new FileWriter(next);
            }
        }

        return current;
    }

    private void closeCurrent() throws IOException {
        if (current != null) {
            current.close();
        }
        current = null;
    }

    private synchronized File addFile() throws IOException {
        closeCurrent();
        long fileTime = System.currentTimeMillis();
        //Must make sure this is unique
        while (fileTimes.size() > 0 && fileTimes.get(fileTimes.size() - 1) == fileTime) {
            fileTime++;
        }
        fileTimes.add(fileTime);
        return getFile(fileTime);
    }

    /**
     * Returns the oldest file. If it is the only one, a new file is started first so the uploaded
     * file is no longer written to. An empty single file is never returned.
     */
    public synchronized File getUploadable() throws IOException {
        getFileTimes();
        if (fileTimes.size() == 0) {
            //Nothing to upload
            return null;
        }

        File rv = getFile(fileTimes.get(0));

        if (fileTimes.size() == 1) {
            //Only one file upload it only if it has some data in it.
            if (rv.length() == 0) {
                return null;
            }

            //Then add a file.
            addFile();
        }
        return rv;
    }

    public synchronized void uploaded(File file) throws IOException {
        getFileTimes();
        if (fileTimes.size() == 0) {
            //Nothing to upload
            return;
        }

        //But first double check this isn't something that has rolled in since we started
        //the upload.
        if (file.getAbsolutePath().equals(getFile(fileTimes.get(0)).getAbsolutePath())) {
            file.delete();
            fileTimes.remove(0);
        }
    }

    /**
     * The directory is scanned once; after that the list in memory is treated as the truth.
     */
    private synchronized List<Long> getFileTimes() throws IOException {
        if (fileTimes == null) {
            List<Long> times = new ArrayList<Long>();

            File[] files = getDebugDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    System.out.println(file.getAbsolutePath() + ": "  + file.length());

                    String name = file.getName();
                    if (name.startsWith(prefix) && name.endsWith(extension)) {
                        // For "debug-123.txt", timeStr becomes "123"; names that are not numbers
                        // are skipped.
                        String timeStr = name.substring(prefix.length());
                        timeStr = timeStr.substring(0, name.length() - prefix.length() -
                                extension.length());
                        try {
                            times.add(Long.parseLong(timeStr));
                        } catch (NumberFormatException e) {
                            //move on to the next one
                        }
                    }
                }
            }

            Collections.sort(times);

            fileTimes = times;
        }
        return fileTimes;
    }

    private File getDebugDir() throws IOException {
        File dir = new File(appContext.getApplicationInfo().dataDir + "/debug-logs");
        dir.mkdirs();
        if (dir.exists()) {
            return dir;
        }

        throw new IOException("Couldn't create debug dir at: " + dir.getAbsolutePath());
    }

    private File getFile(long fileTime) throws IOException {
        return new File(getDebugDir(), prefix + fileTime + extension);
    }

    protected void start() {
        synchronized (lock) {
            if (thread == null) {
                // At most one upload thread runs at a time; run() clears this field when it ends
                // so a later flush can start another.
                thread = new Thread(this, "Debug Upload");
                thread.start();
            }
        }
    }

    public void run() {

        try {
            //try to wait a few seconds to let more stuff
            //build up.
            Thread.sleep(10000);
            try {
                //Finally we actually do something
                upload();
            } catch (IOException e) {
                //TODO: better handling here?
                e.printStackTrace();
            } catch (RestException e) {
                //TODO: better handling here?
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            //Not that it matters, we'll just fall through and
            //die.
        } finally {
            synchronized (lock) {
                thread = null;
            }
        }
    }

    public void upload() throws IOException, InterruptedException, RestException {
        File file;

        // Drains files oldest first until none remain or the thread is interrupted; a failed
        // upload ends the loop and keeps the file.
        while (!Thread.currentThread().isInterrupted() && (file = getUploadable()) != null) {
            //Upload the file to the server
            upload(file);

            //Ok it uploaded, delete it.
            uploaded(file);

            //Pause between uploads to avoid too many requests in a row.
            Thread.sleep(5000);
        }
    }

    protected void upload(File file) throws IOException, RestException {
        Requester requester = new Requester();
        requester.setLogOptions(false, false, 1000, true);
        requester.setExtraHeader("token", authToken);
        requester.put(getUrl(), file, "text/plain");
    }

    private String getUrl() {
        return "https://" + host + "/log/" + appId + "/" + appInstance + "/";
    }
}
