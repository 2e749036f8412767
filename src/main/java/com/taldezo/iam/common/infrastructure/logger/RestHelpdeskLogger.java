/*
 * Writes helpdesk messages to the user trail. Each log overload first turns its arguments into an
 * affected-user string and finished text, formatting if arguments are given. It then replaces the
 * ${authentee} and ${affectedUser} placeholders with quoted, log-safe values. The text is passed
 * through the current LogMessageProcessor and handed to UserTrailLogger. The processor and the
 * authentee name are fetched from providers on every call.
 */
package com.taldezo.iam.common.infrastructure.logger;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.apache.commons.lang3.StringUtils;

public class RestHelpdeskLogger implements HelpdeskLogger {
	private final Provider<String> authentee;
	private final Provider<LogMessageProcessor> logMessageProcessor;

	@Inject
	public RestHelpdeskLogger(Provider<String> authentee, Provider<LogMessageProcessor> logMessageProcessor) {
		this.authentee = authentee;
		this.logMessageProcessor = logMessageProcessor;
	}

	public void log(String affectedUser, String message) {
		String logMessage = replacePlaceholders(affectedUser, message);
		String adaptedLogMessage = logMessageProcessor.get().adaptLogMessage(logMessage);
		UserTrailLogger.log(LogUtil.logSafeString(affectedUser), adaptedLogMessage);
	}

	@Override
	public void log(@Nullable UserId affectedUser, String message) {
		log(affectedUser == null ? null : affectedUser.getValue(), message);
	}

	@SuppressFBWarnings("FORMAT_STRING_MANIPULATION")
	public void log(String affectedUser, String messageFormat, Object... args) {
		// Formatting runs before placeholder replacement, so placeholders that arrive inside args
		// are replaced as well.
		log(affectedUser, String.format(messageFormat, args));
	}

	public void log(@Nullable UserId affectedUser, String messageFormat, Object... args) {
		log(affectedUser == null ? null : affectedUser.getValue(), messageFormat, args);
	}

	@VisibleForTesting
	String replacePlaceholders(String affectedUser, String message) {
		String result = message;
		// The authentee provider is queried only when the placeholder is present, so messages
		// without it never need that name.
		if (result.contains("${authentee}")) {
			result = result.replace("${authentee}", StringUtils.wrap(LogUtil.logSafeString(authentee.get()), '"'));
		}
		// A null affected user is written as "unknown" in quotes. For example, "${affectedUser}
		// locked" with null becomes "\"unknown\" locked".
		return result.replace("${affectedUser}", StringUtils.wrap(affectedUser != null ? LogUtil.logSafeString(affectedUser) : "unknown", '"'));
	}
}
