package org.slf4j.impl;

/**
 * The levels of the binding, lowest first; a level lets itself and the levels after it through.
 */
public enum LogLevel {
    /**
     * Declaration order is what compareTo uses, so reordering changes which levels pass.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
