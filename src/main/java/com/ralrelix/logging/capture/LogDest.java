/*
 * Target that receives entries, formatted lines, flushes, rolls and shutdown from LogCapture.
 */
package com.ralrelix.logging.capture;

public interface LogDest {
    public boolean log(LogCapture.LogEntry le);
    public void logLine(String l);
    public void flush();
    public void shutdown();
    public void roll();
}
