/*
 * Holds one process-wide instance whose single ELogContext is shared by every logger created here.
 * A value put on a thread therefore appears in all loggers' entries for that thread. getLogger
 * makes a new ELogger wrapper on each call, around the java.util.logging logger of that name.
 */
package com.taldezo.iam.elog.api;

import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Hands out loggers and the log context that all of them share.
 */
public final class ELoggerFactory {

	private static final ELoggerFactory FACTORY = new ELoggerFactory();

	private final ELogContext context = new ELogContext();

	private ELoggerFactory() {
	}

	public static ELoggerFactory getFactory() {
		return FACTORY;
	}

	public static ELogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static ELogger getLogger(String name) {
		return new ELogger(Logger.getLogger(name), FACTORY.context);
	}

	public static ELogContext getLogContext() {
		return FACTORY.context;
	}

	/**
	 * Flushes the handlers of the root logger, as a web application stops.
	 */
	public void shutDown() {
		// Only the root logger's handlers are flushed. Handlers attached to named loggers are not
		// flushed, and no handler is closed.
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			handler.flush();
		}
	}
}
