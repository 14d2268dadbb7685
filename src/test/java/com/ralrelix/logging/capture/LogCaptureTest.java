/*
 * Tests LogCapture's static helpers and dispatch: limit truncates long messages, capture strips a
 * short bracketed tag, shortName trims logger names, ERROR lines from com.denali loggers are
 * skipped, and removeDest by class matches only that exact class. The destination list is static,
 * so tearDown removes both recorders to keep one test's lines out of the next.
 */
package com.ralrelix.logging.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {
    private final RecordingDest dest = new RecordingDest();
    /**
     * The anonymous subclass has its own class, distinct from RecordingDest.class, which the
     * removal-by-class test relies on.
     */
    private final RecordingDest subclassDest = new RecordingDest() {
    };

    @After
    public void tearDown() {
        LogCapture.removeDest(dest);
        LogCapture.removeDest(subclassDest);
    }

    @Test
    public void limitCutsMessagesFrom2000Chars() {
        char[] chars = new char[2000];
        Arrays.fill(chars, 'x');
        String max = new String(chars);
        // 1999 characters pass unchanged. A message of 2000 or more is cut to 2000 and " ...." is
        // appended, so exactly 2000 also gets the suffix.
        assertEquals(max.substring(1), LogCapture.limit(max.substring(1)));
        assertEquals(max + " ....", LogCapture.limit(max + "yz"));
        assertEquals(max + " ....", LogCapture.limit(max));
        assertNull(LogCapture.limit(null));
    }

    @Test
    public void tagShorterThan30CharsIsStripped() {
        LogCapture.addDest(dest);
        LogCapture.capture("INFO", "a.B", "[short] one");
        LogCapture.capture("INFO", "a.B", "[" + "1234567890123456789012345678" + "] two");
        LogCapture.capture("INFO", "a.B", "[" + "12345678901234567890123456789" + "] three");
        assertTrue(dest.lines.get(0).endsWith("]   one"));
        assertTrue(dest.lines.get(1).endsWith("]   two"));
        assertTrue(dest.lines.get(2).endsWith("]   [12345678901234567890123456789] three"));
    }

    @Test
    public void shortNameKeepsAtLeastTheLastSegmentsOf19Chars() {
        // Leading segments are dropped while the rest stays at least 19 characters. Here
        // logging.capture.LogCapture (26) stays, because capture.LogCapture would be 18.
        assertEquals("logging.capture.LogCapture", LogCapture.shortName("com.ralrelix.logging.capture.LogCapture"));
        assertEquals("UNCAUGHT", LogCapture.shortName("UNCAUGHT"));
        assertEquals("some.short.Name", LogCapture.shortName("some.short.Name"));
        // Dropping a. leaves exactly 19 characters, which is still enough to drop it.
        assertEquals("abcdefghijklmnopqrs", LogCapture.shortName("a.abcdefghijklmnopqrs"));
        assertNull(LogCapture.shortName(null));
    }

    @Test
    public void errorsFromDenaliLoggersAreNotCaptured() {
        LogCapture.addDest(dest);
        // Only ERROR is skipped for com.denali loggers; their WARN line and other loggers' ERROR
        // lines are captured.
        LogCapture.capture("ERROR", "com.denali.Thing", "dropped");
        LogCapture.capture("WARN", "com.denali.Thing", "warned");
        LogCapture.capture("ERROR", "com.other.Thing", "failed");
        assertEquals(2, dest.lines.size());
        assertTrue(dest.lines.get(0).endsWith("   warned"));
        assertTrue(dest.lines.get(1).endsWith("   failed"));
    }

    @Test
    public void removeDestByClassRemovesOnlyThatExactClass() {
        LogCapture.addDest(dest);
        LogCapture.addDest(subclassDest);
        // Removes dest, whose class is exactly RecordingDest, but not the subclass instance, which
        // still gets "kept".
        LogCapture.removeDest(RecordingDest.class);
        LogCapture.capture("INFO", "a.B", "kept");
        assertEquals(0, dest.lines.size());
        assertEquals(1, subclassDest.lines.size());
    }
}
