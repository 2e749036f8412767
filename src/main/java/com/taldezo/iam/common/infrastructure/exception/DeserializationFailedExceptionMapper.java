/*
 * Answers a DeserializationFailedException with a 500 response whose code depends on the failure
 * type. When a session cannot be deserialized, it first terminates sessions through
 * SessionTerminationService. It replaces the base logging with a single info line and never logs a
 * stack trace.
 */
package com.taldezo.iam.common.infrastructure.exception;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedException;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedType;
import com.taldezo.iam.elog.api.EDefaultLogType;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class DeserializationFailedExceptionMapper extends BaseExceptionMapper<DeserializationFailedException> {

	private final jakarta.inject.Provider<SessionTerminationService> sessionTerminationService;

	@Inject
	protected DeserializationFailedExceptionMapper(
			jakarta.inject.Provider<ExternalUriInfo> uriInfo,
			jakarta.inject.Provider<SessionTerminationService> sessionTerminationService
	) {
		// The code given here is never read, because mapCode below is overridden and picks the
		// code from the exception type.
		super(Response.Status.INTERNAL_SERVER_ERROR, IamRestErrorCode.SESSION_TERMINATED, uriInfo);
		this.sessionTerminationService = sessionTerminationService;
	}

	@Override
	protected void mapCode(DeserializationFailedException exception, ErrorData data) {
		// A switch expression over the enum without a default must cover every constant, so adding
		// a DeserializationFailedType constant fails compilation until it gets a case here.
		var code = switch (exception.getType()) {
			case FLOW_FROM_OLD_VERSION -> IamRestErrorCode.FLOW_SESSION_EXPIRED.name();
			case SESSION_NOT_DESERIALIZABLE -> IamRestErrorCode.SESSION_TERMINATED.name();
		};

		data.setCode(code);
	}

	@Override
	public Response toResponse(DeserializationFailedException exception) {
		// Termination runs before the response is built; an exception thrown by terminateSessions
		// leaves this method without any response being built here.
		if (exception.getType() == DeserializationFailedType.SESSION_NOT_DESERIALIZABLE) {
			sessionTerminationService.get().terminateSessions();
		}

		return super.toResponse(exception);
	}

	@Override
	protected void logException(DeserializationFailedException exception, ErrorData data) {
		// Uses the absolute path, not the relative path, and Status's reason phrase, giving for
		// example "Internal Server Error / FLOW_SESSION_EXPIRED".
		LOG.info(
				EDefaultLogType.GENERIC_LOG_TYPE,
				"Answered request to %s with %s due to deserialization failure: %s"
						.formatted(
								LogUtil.logSafeQuote(getUriInfo().get().getAbsolutePath()),
								Response.Status.INTERNAL_SERVER_ERROR + " / " + data.getCode(),
								exception.getMessage()
						)
		);
	}
}
