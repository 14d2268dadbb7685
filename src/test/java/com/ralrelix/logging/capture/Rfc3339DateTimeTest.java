/*
 * Checks Rfc3339DateTime: local, UTC and fixed-offset output with a lowercase t and z, with and
 * without milliseconds, clamping at the ends of the range, parsing of four accepted lengths with 0
 * for anything else, and what main prints. It runs as plain JUnit, without Robolectric.
 */
package com.ralrelix.logging.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TimeZone;

public class Rfc3339DateTimeTest {
    private static final long TIME = 1700000000123L;

    @Test
    public void formatsLocalZuluAndZonedTimes() {
        TimeZone saved = TimeZone.getDefault();
        // A fixed +05:30 zone makes local() predictable; finally restores the default for other
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("2023-11-15t03:43:20.123+05:30", Rfc3339DateTime.local(TIME, true));
            // The one-argument forms take seconds, so 1700000000 is the same instant as TIME
            // without its .123.
            assertEquals("2023-11-15t03:43:20+05:30", Rfc3339DateTime.local(1700000000));
        } finally {
            TimeZone.setDefault(saved);
        }
        assertEquals("2023-11-14t22:13:20z", Rfc3339DateTime.zulu(1700000000));
        assertEquals("2023-11-14t22:13:20.123z", Rfc3339DateTime.zulu(TIME, true));
        // The offset is in milliseconds: -19800000 is -05:30, giving 16:43:20 for 22:13:20 UTC.
        assertEquals("2023-11-14t16:43:20-05:30", Rfc3339DateTime.zoned(TIME, -19800000));
        assertEquals("2023-11-14t16:43:20.123-05:30", Rfc3339DateTime.zoned(TIME, -19800000, true));
        assertEquals("9999-12-31t23:59:59.999z", Rfc3339DateTime.zulu(Long.MAX_VALUE, true));
        assertEquals("0000-01-01t00:00:00z", Rfc3339DateTime.zulu(-1L));
        assertEquals("0000-01-01t00:00:00.000+01:00", Rfc3339DateTime.zoned(-1L, 3600000, true));
    }

    @Test
    public void parseReadsEachAcceptedLength() {
        // Upper- and lowercase T and Z are accepted and outer spaces are trimmed. An offset is
        // taken off, so 03:43:20+05:30 parses to 22:13:20 UTC.
        assertEquals(1700000000000L, Rfc3339DateTime.parse("2023-11-14t22:13:20z"));
        assertEquals(TIME, Rfc3339DateTime.parse("2023-11-14T22:13:20.123Z"));
        assertEquals(1700000000000L, Rfc3339DateTime.parse(" 2023-11-15t03:43:20+05:30 "));
        assertEquals(TIME, Rfc3339DateTime.parse("2023-11-14t16:43:20.123-05:30"));
    }

    @Test
    public void parseReturnsZeroForOtherShapes() {
        // A date alone, slashes, or a space instead of t each give 0.
        assertEquals(0, Rfc3339DateTime.parse("2023-11-14"));
        assertEquals(0, Rfc3339DateTime.parse("2023/11/14t22:13:20z"));
        assertEquals(0, Rfc3339DateTime.parse("2023-11-14 22:13:20z"));
    }

    @Test
    public void mainPrintsTheTimes() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Rfc3339DateTime.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // \R splits on any line break, so the check does not depend on the platform separator.
        String[] lines = out.toString().trim().split("\\R");
        assertEquals(4, lines.length);
        assertTrue(lines[2].endsWith("z"));
        assertTrue(lines[3].startsWith("9999-12-31t23:59:59"));
    }
}
