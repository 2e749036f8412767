/*
 * Answers an EmailServerUnavailableException with a 500 response carrying the
 * EXTERNAL_SERVICE_UNAVAILABLE code, built by the base mapper. Only the logging step is replaced:
 * it writes a fatal entry under the email server log type that names the server URI and the
 * message.
 */
package com.taldezo.iam.common.infrastructure.exception.external.service;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Handles {@link EmailServerUnavailableException}s
 *
 */
@Provider
public final class EmailServerUnavailableExceptionMapper extends BaseExceptionMapper<EmailServerUnavailableException> {

	@Inject
	public EmailServerUnavailableExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.EXTERNAL_SERVICE_UNAVAILABLE, uriInfo);
	}

	@Override
	protected void logException(EmailServerUnavailableException exception, ErrorData data) {
		// Both values are made log-safe before formatting: the URI through the exception's
		// getLogSafeUri, and the message through LogUtil.logSafeString. LOG is not declared here,
		// so it comes from the base class.
		LOG.fatal(LogTypes.EMAIL_SERVER_ACCESS,
				String.format("Exception from calling an email server at %s: %s", exception.getLogSafeUri(),
						LogUtil.logSafeString(exception.getMessage())));
		// The error data and the stack trace go to debug only when debug is enabled and
		// shouldLogStacktraceAsError returns false for this exception.
		if (LOG.isDebugEnabled() && !shouldLogStacktraceAsError(exception)) {
			LOG.debug(data.toString(), exception);
		}
	}

}
