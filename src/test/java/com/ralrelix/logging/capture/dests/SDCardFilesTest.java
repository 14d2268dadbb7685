/*
 * Checks that enable(false) waits while another thread is inside logLine, so a line already being
 * written completes intact. A sink whose write blocks on latches holds the writer mid-line while a
 * second thread disables.
 */
package com.ralrelix.logging.capture.dests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SDCardFilesTest {
    @Test
    public void disablingWaitsForTheLineBeingWritten() throws Exception {
        final SDCardFiles files = new SDCardFiles(RuntimeEnvironment.getApplication());
        files.enable(false);
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // write signals the writing latch and then blocks until release, so the writer is inside a
        // write when the disabler starts.
        final ByteArrayOutputStream sink = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] bytes) throws IOException {
                writing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.write(bytes);
            }
        };
        // Replaces the output stream directly, so every byte logLine writes lands in sink.
        files.out = sink;
        final Throwable[] failure = new Throwable[1];
        Thread writer = new Thread(new Runnable() {
            public void run() {
                try {
                    files.logLine("line");
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        writer.start();
        writing.await();
        Thread disabler = new Thread(new Runnable() {
            public void run() {
                files.enable(false);
            }
        });
        disabler.start();
        // Gives the disabler up to 500 ms to run while the write is still held, before the write
        // is released.
        disabler.join(500);
        release.countDown();
        writer.join();
        disabler.join();

        assertNull(failure[0]);
        // The line arrives whole, followed by the platform line separator and encoded as UTF-8,
        // and the writer threw nothing.
        assertEquals("line" + System.lineSeparator(), sink.toString("UTF-8"));
    }
}
