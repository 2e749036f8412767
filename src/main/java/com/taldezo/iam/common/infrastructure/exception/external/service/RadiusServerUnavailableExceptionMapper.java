/*
 * Answers a RadiusServerUnavailableException with a 500 response carrying the
 * EXTERNAL_SERVICE_UNAVAILABLE code, built by the base mapper. Only the logging step is replaced:
 * it writes a fatal entry under the RADIUS log type that names the server and the message.
 */
package com.taldezo.iam.common.infrastructure.exception.external.service;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.exception.RadiusServerUnavailableException;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Mapper for {@link RadiusServerUnavailableException}s
 *
 */
@Provider
public final class RadiusServerUnavailableExceptionMapper extends BaseExceptionMapper<RadiusServerUnavailableException> {

	@Inject
	public RadiusServerUnavailableExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.EXTERNAL_SERVICE_UNAVAILABLE, uriInfo);
	}

	@Override
	protected void logException(RadiusServerUnavailableException exception, ErrorData data) {
		// The server appears through getLogSafeUri and the message through LogUtil.logSafeString,
		// so neither value goes into the log unprocessed.
		LOG.fatal(LogTypes.RADIUS_SERVER_ACCESS,
				String.format("Exception from calling a RADIUS server at %s: %s", exception.getLogSafeUri(),
						LogUtil.logSafeString(exception.getMessage())));
		// The error data and stack trace are written at debug level only when debug is enabled and
		// shouldLogStacktraceAsError returns false for this exception.
		if (LOG.isDebugEnabled() && !shouldLogStacktraceAsError(exception)) {
			LOG.debug(data.toString(), exception);
		}
	}

}
