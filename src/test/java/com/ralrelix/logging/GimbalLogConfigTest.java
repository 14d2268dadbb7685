/*
 * Tests GimbalLogConfig under Robolectric through three paths. File logging writes formatted lines
 * into log-N files in a folder named after the package on external storage. SDCardFiles, as a
 * LogCapture destination, drops lines while disabled and keeps writing across rolls.
 * Uncaught-exception logging writes the crash and then passes the throwable to the handler
 * installed before it. Each test reads back every log- file in name order. tearDown undoes the
 * static configuration and deletes the files, so no test sees another's lines.
 */
package com.ralrelix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ralrelix.logging.capture.LogCapture;
import com.ralrelix.logging.capture.dests.SDCardFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GimbalLogConfigTest {
    /**
     * Matches timestamps such as 2023-11-15t03:43:20.123+05:30: lowercase t, milliseconds and a
     * numeric offset.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\dt\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d\\d:\\d\\d";

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Saved so tearDown can restore it, because the uncaught-exception test replaces the
        // process-wide default handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        // Both features and the level are static settings that outlive a test, so each is reset
        // here before the log files are removed.
        GimbalLogConfig.disableFileLogging();
        GimbalLogConfig.disableUncaughtExceptionLogging();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        GimbalLogConfig.setLogLevel(GimbalLogLevel.WARN);
        for (File file : logFiles()) {
            file.delete();
        }
    }

    @Test
    public void fileLoggingWritesFormattedLinesUntilDisabled() throws Exception {
        // INFO lets the info line through; at the WARN level that tearDown restores, it would be
        // dropped.
        GimbalLogConfig.setLogLevel(GimbalLogLevel.INFO);
        GimbalLogConfig.enableFileLogging(context);
        // The file line shows this name as example.app.FileTest. Dropping com. leaves 20
        // characters, and dropping example. as well would leave only 12, below the 19 that
        // shortName keeps. The name column is then filled out to 36 characters with 16 spaces.
        Logger log = LoggerFactory.getLogger("com.example.app.FileTest");
        log.info("hello {}", "world");
        log.error("boom", new IOException("outer", new IllegalStateException("inner")));
        // Logged after disabling, "after" must not appear; the last check proves this because the
        // final line read is still a stack frame.
        GimbalLogConfig.disableFileLogging();
        log.info("after");

        assertTrue(logFiles().get(0).getName().matches("log-\\d+"));
        List<String> lines = readLogs();
        String thread = Pattern.quote(Thread.currentThread().getName());
        assertTrue(lines.get(0), lines.get(0).matches(
                TIME + ":   INFO example.app.FileTest {16}\\[" + thread + " *\\]   hello world"));
        assertTrue(lines.get(1), lines.get(1).matches(TIME + ":  ERROR example\\.app\\.FileTest .*\\]   boom"));
        // A throwable follows its message line as its toString, then frames indented four spaces,
        // then its cause chain as "Caused by:" lines.
        assertEquals("java.io.IOException: outer", lines.get(2));
        assertTrue(lines.get(3).startsWith("    at com.ralrelix.logging.GimbalLogConfigTest.fileLogging"));
        assertTrue(lines.contains("Caused by: java.lang.IllegalStateException: inner"));
        assertTrue(lines.get(lines.size() - 1).startsWith("    at "));
    }

    @Test
    public void sdCardFilesEnableAndRollKeepWriting() throws Exception {
        SDCardFiles files = new SDCardFiles(context);
        LogCapture.addDest(files);
        // "one" is written, then disabling drops lines and a roll while disabled does not turn
        // writing back on. After enabling, a roll moves to a new file that still receives "three".
        LogCapture.capture("INFO", "a.B", "one");
        files.enable(false);
        LogCapture.capture("INFO", "a.B", "dropped");
        files.roll();
        LogCapture.capture("INFO", "a.B", "still dropped");
        files.enable(true);
        LogCapture.capture("INFO", "a.B", "two");
        files.roll();
        LogCapture.capture("INFO", "a.B", "three");
        // Once the destination is removed, "gone" must not reach any file.
        LogCapture.removeDest(files);
        LogCapture.capture("INFO", "a.B", "gone");

        List<String> messages = new ArrayList<String>();
        for (String line : readLogs()) {
            // Keeps the text after the last run of three spaces, so "...]   one" gives "one".
            messages.add(line.substring(line.lastIndexOf("   ") + 3));
        }
        assertEquals(Arrays.asList("one", "two", "three"), messages);
    }

    @Test
    public void uncaughtExceptionIsLoggedToFileAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Records what is handed on, to prove the logging handler chains to the previous default.
        Thread.UncaughtExceptionHandler platform = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable t) {
                handedOn.add(t);
            }
        };
        // Installed before enabling, so enableUncaughtExceptionLogging finds this handler as the
        // one to pass to and later restore.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        GimbalLogConfig.enableFileLogging(context);
        GimbalLogConfig.enableUncaughtExceptionLogging();
        assertSame(GimbalLogConfig.uncaughtExceptionHandler, Thread.getDefaultUncaughtExceptionHandler());
        LoggerFactory.getLogger("com.example.Crash").warn("before crash");
        Thread crasher = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("bad");
            }
        }, "crasher");
        crasher.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so after join
        // the crash lines are already written.
        crasher.join();

        List<String> lines = readLogs();
        assertTrue(lines.get(0).endsWith("   before crash"));
        assertTrue(lines.get(1), lines.get(1).matches(
                TIME + ":  ERROR UNCAUGHT +\\[crasher +\\]   Thread crasher failed"));
        assertEquals("java.lang.IllegalStateException: bad", lines.get(2));
        assertEquals("bad", handedOn.get(0).getMessage());

        // Disabling puts back the handler that was the default when logging was enabled.
        GimbalLogConfig.disableUncaughtExceptionLogging();
        assertSame(platform, Thread.getDefaultUncaughtExceptionHandler());
    }

    private List<File> logFiles() {
        // listFiles gives null when the folder does not exist, which becomes an empty list.
        // Sorting by path keeps the log-N files in name order for readLogs.
        File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        List<File> files = new ArrayList<File>();
        File[] all = dir.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.getName().startsWith("log-")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private List<String> readLogs() throws IOException {
        List<String> lines = new ArrayList<String>();
        for (File file : logFiles()) {
            lines.addAll(Files.readAllLines(file.toPath()));
        }
        return lines;
    }
}
