/*
 * Checks the AndroidLogger binding. LoggerFactory returns one cached AndroidLogger per name. Each
 * level reaches Robolectric's logcat shadow under a G. tag, with a padded thread label and the
 * formatted message. The same entry reaches LogCapture destinations, followed by the stack of any
 * trailing Throwable. A level set through GimbalLogConfig reaches loggers made before and after
 * the change. tearDown removes the destination and restores WARN, since both are static.
 */
package org.slf4j.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ralrelix.logging.GimbalLogConfig;
import com.ralrelix.logging.GimbalLogLevel;
import com.ralrelix.logging.capture.LogCapture;
import com.ralrelix.logging.capture.RecordingDest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {
    private final RecordingDest dest = new RecordingDest();

    @After
    public void tearDown() {
        LogCapture.removeDest(dest);
        GimbalLogConfig.setLogLevel(GimbalLogLevel.WARN);
    }

    @Test
    public void eachLevelReachesLogcatAndCaptureWithArguments() throws Exception {
        // TRACE lets all five levels through.
        GimbalLogConfig.setLogLevel(GimbalLogLevel.TRACE);
        LogCapture.addDest(dest);
        final Logger log = LoggerFactory.getLogger("com.example.Foo");
        assertTrue(log instanceof AndroidLogger);
        assertSame(log, LoggerFactory.getLogger("com.example.Foo"));
        final Exception cause = new IllegalStateException("bad");

        // Logging from a thread named worker makes the label in each line known in advance.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                log.trace("t {}", 1);
                log.debug("d {} {}", "a", "b");
                // The last argument is a Throwable, so it is taken as the exception rather than a
                // parameter. The third {} stays literal, giving "i 1 2 {}".
                log.info("i {} {} {}", new Object[]{1, 2, cause});
                log.warn("w", cause);
                log.error("e {}", "x", cause);
            }
        }, "worker");
        worker.start();
        worker.join();

        // Logger com.example.Foo logs under the tag G.Foo.
        List<LogItem> items = ShadowLog.getLogsForTag("G.Foo");
        // In logcat, the bracketed, padded thread name comes before the message.
        String label = "[worker                  ] ";
        assertEquals(5, items.size());
        assertLogItem(items.get(0), Log.VERBOSE, label + "t 1", null);
        assertLogItem(items.get(1), Log.DEBUG, label + "d a b", null);
        // Only the explicit (message, Throwable) form at the WARN level hands its throwable to
        // logcat; here and for the ERROR line, logcat gets null. The captured lines still carry
        // the stack.
        assertLogItem(items.get(2), Log.INFO, label + "i 1 2 {}", null);
        assertLogItem(items.get(3), Log.WARN, label + "w", cause);
        assertLogItem(items.get(4), Log.ERROR, label + "e x", null);

        // The thread label is stripped from captured lines; a trailing Throwable adds its stack.
        assertTrue(dest.lines.get(0).endsWith(
                "TRACE com.example.Foo                     [worker                   ]   t 1"));
        assertTrue(dest.lines.get(1).contains("DEBUG com.example.Foo"));
        int info = indexOf("   i 1 2 {}");
        // The captured info line is followed by the exception's toString and then its frames.
        assertEquals("java.lang.IllegalStateException: bad", dest.lines.get(info + 1));
        assertTrue(dest.lines.get(info + 2).startsWith("    at org.slf4j.impl.AndroidLoggerTest"));
        assertTrue(dest.lines.get(indexOf("   w") + 1).contains("IllegalStateException"));
        assertTrue(dest.lines.get(indexOf("   e x") + 1).contains("IllegalStateException"));
    }

    @Test
    public void levelAppliesToLoggersMadeBeforeAndAfter() {
        // Made before the level change, this logger still follows it, because the level is read
        // when a message is checked, not when the logger is made.
        Logger before = LoggerFactory.getLogger("com.example.Before");
        GimbalLogConfig.setLogLevel(GimbalLogLevel.ERROR);
        Logger after = LoggerFactory.getLogger("com.example.After");
        for (Logger log : new Logger[]{before, after}) {
            assertFalse(log.isWarnEnabled());
            assertTrue(log.isErrorEnabled());
        }

        GimbalLogConfig.setLogLevel(GimbalLogLevel.DEBUG);
        // At DEBUG the trace call is filtered out, so only "shown" reaches the G.Before tag.
        before.trace("hidden");
        before.debug("shown");
        assertFalse(after.isTraceEnabled());
        assertTrue(after.isInfoEnabled());
        List<LogItem> items = ShadowLog.getLogsForTag("G.Before");
        assertEquals(1, items.size());
        assertTrue(items.get(0).msg.endsWith("] shown"));
    }

    private void assertLogItem(LogItem item, int type, String msg, Throwable t) {
        assertEquals(type, item.type);
        assertEquals(msg, item.msg);
        // A null expectation means logcat must have received no throwable; otherwise it must be
        // the very same instance.
        if (t == null) {
            assertNull(item.throwable);
        } else {
            assertSame(t, item.throwable);
        }
    }

    /**
     * Finds the first captured line ending with the text; the stack lines of its throwable follow
     * it.
     */
    private int indexOf(String end) {
        for (int i = 0; i < dest.lines.size(); i++) {
            if (dest.lines.get(i).endsWith(end)) {
                return i;
            }
        }
        throw new AssertionError("no line ends with " + end + " in " + dest.lines);
    }
}
