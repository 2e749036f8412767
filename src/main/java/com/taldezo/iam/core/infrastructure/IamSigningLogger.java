/*
 * Forwards signing messages to the audit logger, tagged with the class that called log. Each
 * message first passes through a message processor that is fetched from the provider on every
 * call.
 */
package com.taldezo.iam.core.infrastructure;

import static java.lang.Thread.currentThread;

import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.log.processor.NopLogMessageProcessor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Medusa implementation of a class that allows to log the system's signing process and information
 * about signing of certain signatures
 */
public class IamSigningLogger implements SigningLogger {

	private final Provider<LogMessageProcessor> processor;

	public IamSigningLogger() {
		// Without injection, the provider creates a new NopLogMessageProcessor for each message.
		this(NopLogMessageProcessor::new);
	}

	@Inject
	public IamSigningLogger(Provider<LogMessageProcessor> processor) {
		this.processor = processor;
	}

	@Override
	public void log(String message) {
		String source = getCallerClassName();
		adaptAndLogMessage(message, source);
	}

	@SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION",
			justification = "All callers don't allow such a string manipulation as of 2020"
							+ " and spotbugs does not check the callers but only sees the variable here.")
	public void log(String message, Object... args) {
		String source = getCallerClassName();
		// The message is formatted with the arguments before processing, so message serves as a
		// String.format pattern.
		adaptAndLogMessage(String.format(message, args), source);
	}

	private void adaptAndLogMessage(String message, String source) {
		String adaptedMessage = processor.get().adaptLogMessage(message);
		AuditLogger.log(new AuditLogger.CallerClass(source), adaptedMessage);
	}

	private static String getCallerClassName() {
		// Index 3 skips getStackTrace, this method and the public log method, landing on log's
		// caller; this holds only while getCallerClassName is called directly from a log overload.
		return currentThread().getStackTrace()[3].getClassName();
	}
}
