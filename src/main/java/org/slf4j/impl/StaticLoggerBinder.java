package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * <p>Binds SLF4J 1.x to the agent's log: every logger name gets the one AsmoLogger.</p>
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * The SLF4J API version this binding is compiled for.
     */
    public static String REQUESTED_API_VERSION = "1.7";

    /**
     * SLF4J 1.x finds this class by name and asks it for this one instance.
     */
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    private final AsmoLogger logger = new AsmoLogger();

    /**
     * The name is ignored: every logger name yields the same AsmoLogger instance.
     */
    private final ILoggerFactory loggerFactory = name -> logger;

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return AsmoLogger.class.getName();
    }
}
