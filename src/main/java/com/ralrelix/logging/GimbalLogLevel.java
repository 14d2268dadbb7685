/*
 * Five severities, TRACE to ERROR, each carrying a rank from 2 to 6 that valueOf returns.
 */
package com.ralrelix.logging;

public enum GimbalLogLevel {
    TRACE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6);

    private int level;

    GimbalLogLevel(int level) {
        this.level = level;
    }

    public int valueOf() {
        return level;
    }
}
