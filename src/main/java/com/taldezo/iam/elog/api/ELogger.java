/*
 * Formats typed log messages and passes them to a java.util.logging Logger, appending the shared
 * thread-local ELogContext. The debug, info, warn and error overloads map to FINE, INFO, WARNING
 * and SEVERE; fatal is SEVERE with a FATAL prefix. All of them funnel into the private log method,
 * which checks the level first, builds one LogRecord and hands it to the wrapped logger. Overloads
 * without a type use the GENERIC default type.
 */
package com.taldezo.iam.elog.api;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A logger that writes typed entries with the thread's log context, on java.util.logging.
 */
public class ELogger {

	private final Logger logger;
	private final ELogContext context;

	protected ELogger(Logger logger, ELogContext context) {
		this.logger = logger;
		this.context = context;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void debug(Object message) {
		log(Level.FINE, EDefaultLogType.GENERIC_LOG_TYPE, message, null);
	}

	public void debug(String message, Throwable t) {
		log(Level.FINE, EDefaultLogType.GENERIC_LOG_TYPE, message, t);
	}

	public void debug(ELogType type, Object message) {
		log(Level.FINE, type, message, null);
	}

	public void debug(ELogType type, Object message, Throwable t) {
		log(Level.FINE, type, message, t);
	}

	/**
	 * Logs a {@link MessageFormat} pattern with its arguments, formatted only when debug is enabled.
	 */
	public void debug(String pattern, Object... arguments) {
		if (isDebugEnabled()) {
			// The isDebugEnabled check skips MessageFormat work when FINE is off. MessageFormat's
			// quoting rules apply, so a lone apostrophe in the pattern starts a quoted section
			// instead of being printed.
			log(Level.FINE, EDefaultLogType.GENERIC_LOG_TYPE, MessageFormat.format(pattern, arguments), null);
		}
	}

	public void info(Object message) {
		log(Level.INFO, EDefaultLogType.GENERIC_LOG_TYPE, message, null);
	}

	public void info(String message, Throwable t) {
		log(Level.INFO, EDefaultLogType.GENERIC_LOG_TYPE, message, t);
	}

	public void info(ELogType type, Object message) {
		log(Level.INFO, type, message, null);
	}

	public void info(ELogType type, Object message, Throwable t) {
		log(Level.INFO, type, message, t);
	}

	public void warn(Object message) {
		log(Level.WARNING, EDefaultLogType.GENERIC_LOG_TYPE, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, EDefaultLogType.GENERIC_LOG_TYPE, message, t);
	}

	public void warn(ELogType type, Object message) {
		log(Level.WARNING, type, message, null);
	}

	public void warn(ELogType type, Object message, Throwable t) {
		log(Level.WARNING, type, message, t);
	}

	public void error(Object message) {
		log(Level.SEVERE, EDefaultLogType.GENERIC_LOG_TYPE, message, null);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, EDefaultLogType.GENERIC_LOG_TYPE, message, t);
	}

	public void error(ELogType type, Object message) {
		log(Level.SEVERE, type, message, null);
	}

	public void error(ELogType type, Object message, Throwable t) {
		log(Level.SEVERE, type, message, t);
	}

	public void error(ELogType type, String pattern, Object[] arguments, Throwable t) {
		// Unlike the debug pattern overload, this one formats before the level check inside log,
		// so the formatting cost is paid even when SEVERE is off.
		log(Level.SEVERE, type, MessageFormat.format(pattern, arguments), t);
	}

	public void fatal(ELogType type, Object message) {
		// The prefix goes into the text only, so fatal entries share the SEVERE level with error
		// and are told apart by their message alone.
		log(Level.SEVERE, type, "FATAL " + message, null);
	}

	public void fatal(ELogType type, Object message, Throwable t) {
		log(Level.SEVERE, type, "FATAL " + message, t);
	}

	/**
	 * A message that is an exception is logged with its stack trace.
	 */
	private void log(Level level, ELogType type, Object message, Throwable t) {
		// Returning early avoids building the context string and the record for levels that would
		// be dropped anyway.
		if (!logger.isLoggable(level)) {
			return;
		}
		// An explicit Throwable wins. Only when none is given does a Throwable passed as the
		// message become the record's cause, so error(e) still logs e's stack trace.
		if (t == null && message instanceof Throwable thrown) {
			t = thrown;
		}
		String contextValues = context.toString();
		// The layout is "[type] message context", for example "[GENERIC_LOG_TYPE] Started
		// {requestId=7}". An empty context prints as {} and is left out.
		LogRecord record = new LogRecord(level, "[" + type + "] " + message + ("{}".equals(contextValues) ? "" : " " + contextValues));
		record.setLoggerName(logger.getName());
		// The source class is set to the logger name, so formatters show that name rather than a
		// class inferred from the call stack.
		record.setSourceClassName(logger.getName());
		record.setThrown(t);
		logger.log(record);
	}
}
