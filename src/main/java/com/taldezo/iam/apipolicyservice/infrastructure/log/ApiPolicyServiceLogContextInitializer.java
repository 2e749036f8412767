/*
 * Fills the current ELOG log context from an HTTP request and uses a request attribute so the
 * setup runs only once per request. ensureInitialized checks and sets that marker and runs the
 * shared IamLogUtil setup. It then copies the request ID, session ID, optional correlation ID and
 * client IP from headers into the context, generating IDs or falling back to the socket address
 * when a header is empty. updateConfigurationContext is separate and may run every time; returning
 * this lets calls chain from from().
 */
package com.taldezo.iam.apipolicyservice.infrastructure.log;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.logs.CorrelationIdSettings;
import com.taldezo.iam.common.domain.service.session.IdentityStringGenerator;
import com.taldezo.iam.core.misc.util.IamLogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogContext;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for retrieving data from the HTTP request to initialize the ELOG log context.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ApiPolicyServiceLogContextInitializer {

	private static final ELogger LOG = ELoggerFactory.getLogger(ApiPolicyServiceLogContextInitializer.class);

	/**
	 * Lombok's NonNull makes the generated constructor throw when the request is null;
	 * correlationIdSettings has no such check.
	 */
	@NonNull
	private final HttpServletRequest request;
	private final Optional<CorrelationIdSettings> correlationIdSettings;

	public static ApiPolicyServiceLogContextInitializer from(HttpServletRequest request,
			Optional<CorrelationIdSettings> correlationIdSettings) {
		return new ApiPolicyServiceLogContextInitializer(request, correlationIdSettings);
	}

	public ApiPolicyServiceLogContextInitializer ensureInitialized() {
		// The marker lives on the request, not in the log context, so a second call for the same
		// request leaves the values set by the first call untouched.
		if (isAlreadyInitialized()) {
			return this;
		}
		// The marker is set before the setup steps, so if one of them throws, later calls for this
		// request will not run the setup again.
		markAsInitialized();
		ELogContext logContext = ELoggerFactory.getLogContext();
		IamLogUtil.initializeLogContext(logContext);
		extractWafInfos();

		return this;
	}

	private boolean isAlreadyInitialized() {
		// A missing attribute yields null and counts as not initialized; the cast expects any
		// value stored under this name to be a Boolean.
		Boolean alreadyInitialized = (Boolean) request.getAttribute("IAM_LOG_CONTEXT_ALREADY_INITIALIZED");
		return alreadyInitialized != null && alreadyInitialized;
	}

	private void markAsInitialized() {
		request.setAttribute("IAM_LOG_CONTEXT_ALREADY_INITIALIZED", true);
	}

	public void updateConfigurationContext(ConfigurationContext configurationContext) {
		// Stored in its string form, replacing any earlier value under the same key.
		ELoggerFactory.getLogContext().put("CONFIG_CONTEXT", configurationContext.toString());
	}

	private void extractWafInfos() {
		// Header values are taken as they are; only a missing or empty header leads to a generated
		// ID, and a value of only spaces is kept.
		String reqId = request.getHeader("X-AL-RequestId");
		if (StringUtils.isEmpty(reqId)) {
			reqId = IdentityStringGenerator.generateIdentityString();
		}
		ELoggerFactory.getLogContext().put("REQUEST_ID", reqId);

		String sessId = request.getHeader("X-AL-SessionId");
		if (StringUtils.isEmpty(sessId)) {
			sessId = IdentityStringGenerator.generateIdentityString();
		}
		ELoggerFactory.getLogContext().put("GSID", sessId);

		// Without settings, any correlation ID already in the context is removed so that none
		// carries over.
		if (correlationIdSettings.isPresent()) {
			storeCorrelationIdInLogContext(correlationIdSettings.get());
		} else {
			ELoggerFactory.getLogContext().remove("CORRELATION_ID");
		}

		// A forwarded remote address header takes precedence; when it is missing or empty, the
		// socket address from getRemoteAddr is used. The chosen value is recorded both as request
		// log data and in the log context.
		String remoteAddr = request.getHeader("X-AL-RemoteAddr");
		if (StringUtils.isEmpty(remoteAddr)) {
			remoteAddr = request.getRemoteAddr();
		}
		IamLogUtil.addRequestLogData(request, "clientIp", remoteAddr);
		ELoggerFactory.getLogContext().put("CLIENT_IP", remoteAddr);
	}

	private void storeCorrelationIdInLogContext(CorrelationIdSettings correlationIdSettings) {
		String corrId = request.getHeader(correlationIdSettings.headerName());
		// Every branch that does not accept a value removes CORRELATION_ID, so the context keeps
		// only an ID read and validated for this request.
		if (!StringUtils.isEmpty(corrId)) {
			if (isValidCorrelationId(corrId, correlationIdSettings.validationPattern())) {
				LOG.debug("Extracted correlation ID " + LogUtil.quote(corrId) + " from request header "
						+ LogUtil.quote(correlationIdSettings.headerName()));
				ELoggerFactory.getLogContext().put("CORRELATION_ID", corrId);
			} else {
				// The rejected value is quoted with logSafeQuote, unlike the accepted one, because
				// it has not passed the pattern.
				LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid correlation ID " + LogUtil.logSafeQuote(corrId) + " in header "
						+ LogUtil.quote(correlationIdSettings.headerName()) + "; ignoring");
				ELoggerFactory.getLogContext().remove("CORRELATION_ID");
			}
		} else {
			LOG.debug("Did not find expected correlation ID header " + LogUtil.quote(correlationIdSettings.headerName()) + " in request.");
			ELoggerFactory.getLogContext().remove("CORRELATION_ID");
		}
	}

	private static boolean isValidCorrelationId(String corrId, Pattern validationPattern) {
		// matches requires the whole value to fit the pattern; for example, the pattern [a-z]+
		// accepts abc but rejects abc-1.
		return validationPattern.matcher(corrId).matches();
	}
}
