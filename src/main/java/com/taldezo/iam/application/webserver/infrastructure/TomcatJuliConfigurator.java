/*
 * Rebuilds java.util.logging for the web server from WebServerLogParameters: configureJuli resets
 * the LogManager, sets the root level, then attaches a stdout handler and up to two asynchronous
 * file handlers. The root level is the most verbose of the enabled handler levels, so no record a
 * handler wants is dropped at the logger, while each handler filters to its own level. Simple
 * formatting relies on a JVM-wide system property that must be set before any SimpleFormatter is
 * created, which configureJuli does before building handlers. Level strings from the parameters
 * are mapped by parameterStringToJuliLogLevel, which throws on unknown values.
 */
package com.taldezo.iam.application.webserver.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.LogFormat;
import com.taldezo.iam.application.parameters.domain.model.WebServerLogParameters;
import com.taldezo.iam.application.webserver.infrastructure.formatter.WebserverLogStructuredFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.juli.AsyncFileHandler;

@SuppressWarnings("PMD.ClassWithOnlyPrivateConstructorsShouldBeFinal")
public final class TomcatJuliConfigurator {

	public static void configureJuli(final WebServerLogParameters logParameters) {
		final LogManager logManager = LogManager.getLogManager();
		// reset closes and removes every handler on every logger, including any from
		// logging.properties, so calling configureJuli again does not stack handlers; it also sets
		// the root level, which the next line replaces.
		logManager.reset();
		final Logger rootLogger = logManager.getLogger("");
		// With no output enabled the level list is empty and the root logger is set to OFF,
		// discarding every record.
		rootLogger.setLevel(getRootLoggerLevel(logParameters));
		if (!webserverLogEnabled(logParameters)) {
			// LogManager.reset() has already removed all handlers.
			return;
		}

		// Must run before the handlers below are built, because each SimpleFormatter takes the
		// format property when it is constructed.
		setupSimpleFormatter(logParameters);

		if (logParameters.consoleOutputEnabled()) {
			rootLogger.addHandler(newConsoleHandler(logParameters));
		}

		if (logParameters.simpleFileOutputEnabled()) {
			rootLogger.addHandler(newSimpleFileHandler(logParameters));
		}

		if (logParameters.structuredFileOutputEnabled()) {
			rootLogger.addHandler(newStructuredFileHandler(logParameters));
		}
	}

	private static boolean fileLoggerEnabled(final WebServerLogParameters logParameters) {
		return logParameters.simpleFileOutputEnabled() || logParameters.structuredFileOutputEnabled();
	}

	private static boolean webserverLogEnabled(final WebServerLogParameters logParameters) {
		return logParameters.consoleOutputEnabled() || fileLoggerEnabled(logParameters);
	}

	/**
	 * Starts at OFF and keeps the lowest intValue; e.g. console INFO (800) and file DEBUG mapped
	 * to CONFIG (700) give CONFIG.
	 */
	private static Level getRootLoggerLevel(final WebServerLogParameters logParameters) {
		Level rootLevel = Level.OFF;
		for (final Level level : getHandlerLevels(logParameters)) {
			if (level.intValue() < rootLevel.intValue()) {
				rootLevel = level;
			}
		}
		return rootLevel;
	}

	private static List<Level> getHandlerLevels(final WebServerLogParameters logParameters) {
		final var handlerLevels = new ArrayList<Level>();
		if (logParameters.consoleOutputEnabled()) {
			handlerLevels.add(parameterStringToJuliLogLevel(logParameters.consoleLogLevel()));
		}
		// Both file handlers share fileLogLevel, so one entry covers them whether one or both are
		// enabled.
		if (fileLoggerEnabled(logParameters)) {
			handlerLevels.add(parameterStringToJuliLogLevel(logParameters.fileLogLevel()));
		}
		return handlerLevels;
	}

	private static AsyncFileHandler newSimpleFileHandler(final WebServerLogParameters logParameters) {
		// AsyncFileHandler names files prefix, then date, then suffix; appending "." turns prefix
		// "web" into "web." followed by the date and the suffix.
		final AsyncFileHandler fileHandler =
				new AsyncFileHandler(logParameters.directory().toString(), logParameters.prefix() + ".", logParameters.suffix(), logParameters.maxDays());
		fileHandler.setFormatter(getSimpleFormatter());
		fileHandler.setLevel(parameterStringToJuliLogLevel(logParameters.fileLogLevel()));
		return fileHandler;
	}

	private static AsyncFileHandler newStructuredFileHandler(final WebServerLogParameters logParameters) {
		final AsyncFileHandler fileHandler =
				new AsyncFileHandler(logParameters.directory().toString(), "web-server-", "-structured.log", logParameters.maxDays());
		fileHandler.setFormatter(getStructuredFormatter());
		fileHandler.setLevel(parameterStringToJuliLogLevel(logParameters.fileLogLevel()));
		return fileHandler;
	}

	private static StdoutConsoleHandler newConsoleHandler(final WebServerLogParameters logParameters) {
		final Level consoleLevel = parameterStringToJuliLogLevel(logParameters.consoleLogLevel());
		return new StdoutConsoleHandler(getConsoleFormatter(logParameters), consoleLevel);
	}

	private static void setupSimpleFormatter(final WebServerLogParameters logParameters) {
		// Written only when a handler will use a SimpleFormatter; the property stays set for the
		// whole JVM, so any later SimpleFormatter also uses this pattern.
		if (logParameters.simpleFileOutputEnabled() || hasSimpleConsoleOutput(logParameters)) {
			// This effectively overwrites the default format in java.util.logging.SimpleFormatter.
			// The newly created SimpleFormatter gets this property assigned and will then use it.
			System.setProperty("java.util.logging.SimpleFormatter.format", logParameters.pattern());
		}
	}

	private static Formatter getConsoleFormatter(final WebServerLogParameters logParameters) {
		// The switch expression has no default, so a new LogFormat constant will not compile here
		// until it gets a case.
		return switch (logParameters.consoleFormat()) {
			case SIMPLE -> getSimpleFormatter();
			case STRUCTURED -> getStructuredFormatter();
		};
	}

	private static Formatter getSimpleFormatter() {
		return new SimpleFormatter();
	}

	private static Formatter getStructuredFormatter() {
		return new WebserverLogStructuredFormatter();
	}

	private static boolean hasSimpleConsoleOutput(final WebServerLogParameters logParameters) {
		return logParameters.consoleOutputEnabled() && logParameters.consoleFormat() == LogFormat.SIMPLE;
	}

	/**
	 * Matching is exact and case-sensitive: "debug" throws IllegalArgumentException and null
	 * throws NullPointerException. DEBUG maps to CONFIG, so FINE and lower records pass only at
	 * TRACE, which maps to ALL.
	 */
	static Level parameterStringToJuliLogLevel(final String logLevel) {
		return switch (logLevel) {
			case "ERROR" -> Level.SEVERE;
			case "WARN" -> Level.WARNING;
			case "INFO" -> Level.INFO;
			case "DEBUG" -> Level.CONFIG;
			case "TRACE" -> Level.ALL;
			default -> throw new IllegalArgumentException("Invalid log level specified: " + logLevel);
		};
	}

	/**
	 * Writes formatted log records to System.out and flushes after each record. Closing the handler only
	 * flushes it and leaves System.out open.
	 */
	static class StdoutConsoleHandler extends StreamHandler {

		StdoutConsoleHandler(final Formatter formatter, final Level logLevel) {
			super(System.out, formatter);
			setLevel(logLevel);
		}

		@Override
		public void publish(final LogRecord record) {
			super.publish(record);
			// StreamHandler buffers its output, so flushing after each record makes every line
			// show on stdout at once.
			flush();
		}

		@Override
		public void close() {
			flush();
		}
	}

	private TomcatJuliConfigurator() {
		throw new AssertionError();
	}
}
