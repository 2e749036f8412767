/*
 * Adapts the java.util.logging Logger API onto an ELogger. Every record that passes this logger's
 * own level is forwarded as a debug message with its throwable, whatever its original level, and
 * only when the target has FINE enabled.
 */
package com.taldezo.iam.elog.jul;

import com.taldezo.iam.elog.api.ELogger;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A java.util.logging logger for libraries that want one, writing to an {@link ELogger} at debug level.
 */
public class ElogBasedJulLogger extends Logger {

	private final ELogger target;

	public ElogBasedJulLogger(ELogger target, Level level) {
		// No resource bundle is given, and the raw message is forwarded, so record parameters are
		// never substituted into it.
		super(ElogBasedJulLogger.class.getName(), null);
		this.target = target;
		setLevel(level);
	}

	@Override
	public void log(LogRecord record) {
		if (isLoggable(record.getLevel()) && target.isDebugEnabled()) {
			target.debug(record.getMessage(), record.getThrown());
		}
	}
}
