package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The class slf4j-api 1.7 looks up to bind LoggerFactory to AndroidLoggerFactory.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {
    /**
     * Created when the class loads, so getSingleton needs no locking.
     */
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /**
     * The SLF4J API version this binding is compiled against.
     */
    public static String REQUESTED_API_VERSION = "1.6.99";

    /**
     * One factory for the binder's lifetime, so every LoggerFactory.getLogger call shares its
     * cache of loggers.
     */
    private final ILoggerFactory loggerFactory = new AndroidLoggerFactory();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return AndroidLoggerFactory.class.getName();
    }
}
