package com.ralrelix.logging.capture;

import java.util.ArrayList;
import java.util.List;

/**
 * Test destination that keeps every formatted line LogCapture hands it.
 */
public class RecordingDest implements LogDest {
    public final List<String> lines = new ArrayList<String>();

    public boolean log(LogCapture.LogEntry le) {
        // Accepts every entry, so every formatted line reaches logLine.
        return true;
    }

    /**
     * Lines are kept in arrival order for tests to index.
     */
    public void logLine(String l) {
        lines.add(l);
    }

    public void flush() {
    }

    public void shutdown() {
    }

    public void roll() {
    }
}
