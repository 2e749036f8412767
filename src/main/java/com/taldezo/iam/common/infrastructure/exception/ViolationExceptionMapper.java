/*
 * Logs each ViolationException at info level as a client error, together with the current request
 * path and any cause, and answers with a generic bad request. It implements ExceptionMapper
 * directly instead of extending BaseExceptionMapper, so none of that class's status or logging
 * logic applies.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Maps {@link ViolationException}s to a bad request response.
 * <p>
 * The violation is logged together with the request path and, if present, its cause.
 */
@Provider
public final class ViolationExceptionMapper implements ExceptionMapper<ViolationException> {

	private static final ELogger LOG = ELoggerFactory.getLogger(ViolationExceptionMapper.class);

	/**
	 * Resolved on each call, so the path that gets logged belongs to the request being handled.
	 */
	private final jakarta.inject.Provider<ExternalUriInfo> uriInfo;

	@Inject
	public ViolationExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo) {
		this.uriInfo = uriInfo;
	}

	@Override
	public Response toResponse(ViolationException exception) {
		// A path such as users/42 becomes /users/42, and /users/42 stays as it is, before the path
		// is quoted for the log.
		String requestPath = LogUtil.logSafeQuote(Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"));
		LOG.info(LogTypes.REST_EXCEPTION_HANDLER, formatViolationMessage(requestPath, exception));
		// The response body carries no text from the exception; the details go only to the log.
		return ErrorResponse.badRequest().build().toResponse();
	}

	private static String formatViolationMessage(String requestPath, ViolationException exception) {
		String message = "ViolationException (client error) during call to " + requestPath + ": " + exception.getMessage();
		// Only a non-null cause adds text, for example " (IllegalStateException: closed)". Without
		// a cause, the message ends after the exception's own message.
		message += Optional.ofNullable(exception.getCause()).map(t -> " (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")")
				.orElse("");
		return message;
	}

}
