/*
 * Wraps the elog logger of one class and, when the flag given at creation is set, sends every
 * debug call to the matching info call, so integration traffic appears at info level. The flag is
 * fixed per instance, and getLogger builds a new instance on every call.
 */
package com.taldezo.iam.log;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.logging.Logger;

/**
 * A logger for the traffic with integrated systems. With integration logging enabled, its debug
 * entries are written on info level, so they show without turning on debug logging.
 */
public final class IntegrationLogger extends ELogger {

    /**
     * Fixed at construction; every overridden debug method and isDebugEnabled branch on it.
     */
    private final boolean logOnInfo;

    private IntegrationLogger(Class<?> clazz, boolean logOnInfo) {
        // Binds to the java.util.logging logger named after the class and to the current log
        // context from the factory.
        super(Logger.getLogger(clazz.getName()), ELoggerFactory.getLogContext());
        this.logOnInfo = logOnInfo;
    }

    public static IntegrationLogger getLogger(Class<?> clazz, boolean integrationLogEnabled) {
        return new IntegrationLogger(clazz, integrationLogEnabled);
    }

    @Override
    public boolean isDebugEnabled() {
        // Guards around debug output must follow the info level while debug calls are sent to
        // info; otherwise they would skip messages that would now be written.
        return logOnInfo ? isInfoEnabled() : super.isDebugEnabled();
    }

    @Override
    public void debug(Object message) {
        if (logOnInfo) {
            info(message);
        } else {
            super.debug(message);
        }
    }

    @Override
    public void debug(String message, Throwable t) {
        if (logOnInfo) {
            info(message, t);
        } else {
            super.debug(message, t);
        }
    }

    @Override
    public void debug(ELogType type, Object message) {
        if (logOnInfo) {
            info(type, message);
        } else {
            super.debug(type, message);
        }
    }

    @Override
    public void debug(ELogType type, Object message, Throwable t) {
        if (logOnInfo) {
            info(type, message, t);
        } else {
            super.debug(type, message, t);
        }
    }
}
