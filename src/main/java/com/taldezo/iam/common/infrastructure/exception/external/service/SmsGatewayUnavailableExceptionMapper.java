/*
 * Answers an SmsGatewayUnavailableException with a 500 response and the
 * EXTERNAL_SERVICE_UNAVAILABLE code, built by the base mapper. It overrides only the logging step,
 * which writes a fatal entry under the SMS gateway log type.
 */
package com.taldezo.iam.common.infrastructure.exception.external.service;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.common.infrastructure.exception.BaseExceptionMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Mapper for {@link SmsGatewayUnavailableException}s
 *
 */
@Provider
public final class SmsGatewayUnavailableExceptionMapper extends BaseExceptionMapper<SmsGatewayUnavailableException> {

	@Inject
	public SmsGatewayUnavailableExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.EXTERNAL_SERVICE_UNAVAILABLE, uriInfo);
	}

	@Override
	protected void logException(SmsGatewayUnavailableException exception, ErrorData data) {
		// The wording matches the generic external service mapper and includes no URI. The
		// SMS_GATEWAY log type is therefore what tells these entries apart.
		LOG.fatal(LogTypes.SMS_GATEWAY,
				String.format("Exception from calling an external service: %s", LogUtil.logSafeString(exception.getMessage())));
		// The error data and stack trace go to debug only when debug is enabled and
		// shouldLogStacktraceAsError returns false for this exception.
		if (LOG.isDebugEnabled() && !shouldLogStacktraceAsError(exception)) {
			LOG.debug(data.toString(), exception);
		}
	}

}
