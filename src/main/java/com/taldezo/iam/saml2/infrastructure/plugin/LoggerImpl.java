/*
 * Routes the federation library's access and error logging into ELogger. access cleans each data
 * entry, shortening it to 100 characters unless debug is on and collapsing whitespace runs, then
 * builds "[component] messageId: [entries]" and hands it to log. error raises the level to at
 * least WARNING and reuses access. log maps the java.util.logging level to an ELogger method and
 * prefixes the simple name of the first calling class outside the logging plumbing.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.sun.identity.plugin.log.Logger;

import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class LoggerImpl implements Logger {
	/**
	 * Only runs of two or more spaces, CR, LF or tabs are replaced, so "a\r\nb" becomes "a b"
	 * while a single newline stays.
	 */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[ \r\n\t]{2,}");
	/**
	 * Set by init; if init is never called it stays null and prints as "[null]".
	 */
	private String componentName;

	private static final ELogger LOG = ELoggerFactory.getLogger(LoggerImpl.class);

	@Override
	public void init(String component) {
		this.componentName = component;
	}

	public static boolean isDebugEnabled() {
		return LoggerImpl.LOG.isDebugEnabled();
	}

	@Override
	public void access(Level level, String messageId, String[] data, Object session) {
		this.access(level, messageId, data, session, null);
	}

	@Override
	public void access(Level level, String messageId, String[] data, Object session,
			Map props) {
		StringBuilder sb = new StringBuilder();

		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				String entry = data[i];
				if (entry != null) {
					// shorten long entries unless debug logging is enabled
					if (!LoggerImpl.LOG.isDebugEnabled() && entry.length() > 100) {
						entry = entry.substring(0, 100) + "...";
					}

					// The cleaned value is written back into the caller's array, so data is
					// changed in place.
					data[i] = WHITESPACE_PATTERN.matcher(entry).replaceAll(" ");
				}
			}
		}

		sb.append('[').append(this.componentName).append("] ").append(messageId).append(": ")
				.append(ArrayUtils.toString(data));

		// Props, if present
		if (props != null && !props.isEmpty()) {
			sb.append(", Data: ").append(props);
		}
		log(level, sb.toString(), null);
	}

	@Override
	public void error(Level level, String messageId, String[] data, Object session) {
		this.error(level, messageId, data, session, null);
	}

	@Override
	public void error(Level level, String messageId, String[] data, Object session,
			Map props) {
		// Example: INFO (800) or FINE (500) is raised to WARNING (900), while SEVERE (1000) is
		// kept.
		if (level.intValue() < Level.WARNING.intValue()) {
			level = Level.WARNING;
		}
		access(level, messageId, data, session, props);
	}

	/**
	 * Every level is reported as loggable; filtering is left to the ELogger checks reached through
	 * log.
	 */
	@Override
	public boolean isAccessLoggable(Level level) {
		return true;
	}

	@Override
	public boolean isErrorLoggable(Level level) {
		return true;
	}

	@Override
	public boolean isLogEnabled() {
		return true;
	}

	protected static void log(Level level, String msg, Throwable th) {
		msg = LoggerImpl.getCallerName() + ": " + msg;

		// FINE and finer go to debug, CONFIG and INFO go to info, WARNING goes to warn, and SEVERE
		// or any higher custom level goes to error.
		if (level.intValue() <= Level.FINE.intValue()) {
			LoggerImpl.LOG.debug(msg, th);
		} else if (level.intValue() <= Level.INFO.intValue()) {
			LoggerImpl.LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, msg, th);
		} else if (level.intValue() <= Level.WARNING.intValue()) {
			LoggerImpl.LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, msg, th);
		} else {
			LoggerImpl.LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, msg, th);
		}
	}

	/**
	 * Starts above its own frame and skips this class, DebugImpl, and classes ending in .LogUtil
	 * or .Debug; it returns "<unknown>" if every frame is skipped.
	 */
	public static String getCallerName() {
		Throwable ex = new Throwable();
		StackTraceElement[] stackElements = ex.getStackTrace();
		// traverse up the caller stack to find the first class with a name
		// different from the
		// fixed class names of this file or from the openAM Debug*/LogUtil class
		// classes to avoid getting their caller name
		for (int i = 1; i < stackElements.length; i++) {
			String className = stackElements[i].getClassName();
			if (!className.equals(LoggerImpl.class.getName())
					&& !className.equals(DebugImpl.class.getName())
					&& !className.endsWith(".LogUtil") && !className.endsWith(".Debug")) {
				return StringUtils.substringAfterLast(className, ".");
			}
		}
		return "<unknown>";
	}

}
