/*
 * Runs Upload against LogServerRule's loopback HTTPS server. Captured lines first land in files
 * under debug-logs in the app's data folder. They are then PUT to the server, which stores each
 * body under received/appId/instance, and the sent files are deleted. setUploadableLoggers filters
 * lines by logger name, and getUploadable returns null for a lone empty file. setUp empties
 * debug-logs so old files are not sent. tearDown removes the static destination.
 */
package com.ralrelix.logging.capture.dests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrelix.logging.capture.LogCapture;

import logserver.LogServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public final LogServerRule logServer = new LogServerRule();

    private Context context;
    private File debugDir;
    private Upload upload;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        debugDir = new File(context.getApplicationInfo().dataDir, "debug-logs");
        // mkdirs comes first so listFiles returns an array rather than null on the first run.
        debugDir.mkdirs();
        for (File file : debugDir.listFiles()) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        if (upload != null) {
            LogCapture.removeDest(upload);
        }
    }

    @Test
    public void capturedLinesAreUploadedAndTheirFilesDeleted() throws Exception {
        // The last two arguments become the app and instance folders that awaitUpload reads under
        // received.
        upload = new Upload(context, "localhost:" + logServer.server.getPort(), "secret", "app", "lines");
        LogCapture.addDest(upload);
        LogCapture.capture("INFO", "com.example.Foo", "first line");
        // Right after capture, exactly one pending file exists, so the line is stored on disk
        // before any upload.
        File[] pending = debugDir.listFiles();
        assertEquals(1, pending.length);

        List<String> first = awaitUpload("lines", 1);
        assertEquals(1, first.size());
        assertTrue(first.get(0), first.get(0).matches(
                "\\d{4}-\\d\\d-\\d\\dt[0-9:.]{12}[+-]\\d\\d:\\d\\d:   INFO com\\.example\\.Foo +\\[.*\\]   first line"));

        // The second upload holds only the new line, and the first file is gone by then: each
        // upload carries only unsent lines.
        LogCapture.capture("INFO", "com.example.Foo", "second line");
        List<String> second = awaitUpload("lines", 2);
        assertEquals(1, second.size());
        assertTrue(second.get(0).endsWith("   second line"));
        assertFalse(pending[0].exists());
    }

    @Test
    public void onlyUploadableLoggersAreUploaded() throws Exception {
        upload = new Upload(context, "localhost:" + logServer.server.getPort(), "secret", "app", "filtered")
                .setUploadableLoggers("com.example.A,com.example.C");
        LogCapture.addDest(upload);
        LogCapture.capture("INFO", "com.example.A", "from A");
        LogCapture.capture("INFO", "com.example.B", "from B");
        LogCapture.capture("INFO", "com.example.C", "from C");

        List<String> lines = awaitUpload("filtered", 1);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("   from A"));
        assertTrue(lines.get(1).endsWith("   from C"));
    }

    @Test
    public void singleEmptyFileIsNotUploadable() throws Exception {
        File only = new File(debugDir, "debug-1.txt");
        only.createNewFile();
        // With a single empty file there is nothing to send; once that file holds a line, it is
        // the one returned.
        Upload upload = new Upload(context, "localhost:1", "secret", "app", "empty");
        assertNull(upload.getUploadable());

        Files.write(only.toPath(), "line\n".getBytes("UTF8"));
        assertEquals(only.getAbsolutePath(), upload.getUploadable().getAbsolutePath());
    }

    /**
     * Waits for the server to have stored the given number of uploads for an instance and returns
     * the lines of the last one.
     */
    private List<String> awaitUpload(String instance, int count) throws Exception {
        File dir = new File(new File(logServer.received, "app"), instance);
        // Polls every 200 ms for up to 60 s, since uploads happen in the background.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            File[] files = dir.listFiles();
            if (files != null && files.length >= count) {
                // listFiles order is not defined, so the newest upload is chosen by the number in
                // its name.
                File last = files[0];
                for (File file : files) {
                    if (number(file) > number(last)) {
                        last = file;
                    }
                }
                return Files.readAllLines(last.toPath());
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no upload " + count + " for " + instance);
    }

    private static int number(File upload) {
        // Strips every non-digit, so upload-12.txt gives 12.
        return Integer.parseInt(upload.getName().replaceAll("\\D", ""));
    }
}
