/*
 * Turns an exception into a JSON:API error response, with subclasses filling in details through
 * overridable hooks. toResponse builds an ErrorData through map (id, then status, then metadata,
 * then code), then runs logException and the log hook. It then moves only the "nextAuthStep" meta
 * entry into the response and builds the response from the status stored on the data. Status and
 * code are fixed per instance by the constructor, and the second constructor leaves the code null.
 */
package com.taldezo.iam.common.infrastructure.exception;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorDataFormatter;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.common.infrastructure.util.RestIds;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

public abstract class BaseExceptionMapper<T extends Exception> implements ExceptionMapper<T> {

	/**
	 * Protected and static, so subclasses that do not declare their own logger write under this
	 * class's name.
	 */
	protected static final ELogger LOG = ELoggerFactory.getLogger(BaseExceptionMapper.class);

	private final Response.Status status;
	/**
	 * Holds the enum constant's name, or null when built without a code; mapCode copies it
	 * unchanged, so null gives an error entry without a code.
	 */
	private final String          code;
	private final Provider<ExternalUriInfo> uriInfo;

	protected BaseExceptionMapper(Response.Status status,
	                              RestErrorCode code,
	                              Provider<ExternalUriInfo> uriInfo) {
		this.status = status;
		this.code = code.name();
		this.uriInfo = uriInfo;
	}

	protected BaseExceptionMapper(Response.Status status, Provider<ExternalUriInfo> uriInfo) {
		this.status = status;
		this.code = null;
		this.uriInfo = uriInfo;
	}

	/**
	 * The order matters to overrides: mapCode runs after mapMetadata, so a code chosen in mapCode
	 * cannot be seen from mapMetadata. The same data instance that was passed in is returned.
	 */
	protected ErrorData map(T exception, ErrorData data) {
		mapId(exception, data);
		mapStatus(exception, data);
		mapMetadata(exception, data);
		mapCode(exception, data);
		return data;
	}

	protected void mapId(T exception, ErrorData data) {
		// Every call generates a new id, so two responses for the same exception carry different
		// ids.
		data.setId(RestIds.generateId());
	}

	protected void mapStatus(T exception, ErrorData data) {
		// Stored as the numeric code, for example INTERNAL_SERVER_ERROR becomes 500; toResponse
		// later reads this number back to pick the HTTP status.
		data.setStatus(status.getStatusCode());
	}

	protected void mapCode(T exception, ErrorData data) {
		data.setCode(code);
	}

	/**
	 * Subclasses may put meta values here, but toResponse keeps only the "nextAuthStep" entry in
	 * the response.
	 */
	protected void mapMetadata(T exception, ErrorData data) {
		// default does nothing
	}

	/**
	 * Extra hook that toResponse calls after logException, with the fully mapped data.
	 */
	protected void log(T exception, ErrorData data) {
		// default does nothing
	}

	/**
	 * Either logs one error line with the stack trace, or logs one info line with the request
	 * path, the formatted data and the exception message; in the second case a debug line with the
	 * stack trace is added when debug is enabled.
	 */
	protected void logException(T exception, ErrorData data) {
		if (shouldLogStacktraceAsError(exception)) {
			LOG.error(
				LogTypes.REST_EXCEPTION_HANDLER,
				"Uncaught exception mapped to " + ErrorDataFormatter.formatErrorData(data),
				exception
			);
		} else {
			LOG.info(
				LogTypes.REST_EXCEPTION_HANDLER,
				String.format(
					"Answered call to %s with %s. %s",
					LogUtil.logSafeQuote(
						Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/")
					),
					ErrorDataFormatter.formatErrorData(data),
					LogUtil.logSafeString(exception.getMessage())
				)
			);
		}

		if (LOG.isDebugEnabled() && !shouldLogStacktraceAsError(exception)) {
			LOG.debug(data.toString(), exception);
		}
	}

	/**
	 * Decides whether logException uses the error level with a stack trace; Failure and Generic
	 * mappers return true, and CreationExceptionMapper decides from the cause.
	 */
	protected boolean shouldLogStacktraceAsError(T exception) {
		return false;
	}

	@Override
	public Response toResponse(T exception) {
		var errorData = map(exception, new ErrorData());
		logException(exception, errorData);
		log(exception, errorData);
		var errorResponseBuilder = ErrorResponse.builder();

		// If there is no meta or no values map, the response gets no meta and the error data keeps
		// its meta untouched.
		if (errorData.getMeta() != null && errorData.getMeta().getValues() != null) {
			// For example, meta {nextAuthStep: X, other: Y} gives a response meta {nextAuthStep:
			// X}; meta without that key gives an empty map.
			var filteredMetaData = errorData.getMeta().getValues().entrySet().stream()
					.filter(e -> e.getKey().equals("nextAuthStep"))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			errorResponseBuilder.meta(filteredMetaData);

			// remove meta from errorData, only the filtered meta data is part of the response
			errorData.setMeta(null);
		}

		// requireNonNull throws when an overridden mapStatus left the status unset, so every
		// subclass must still set a status.
		return errorResponseBuilder
				.status(Response.Status.fromStatusCode(Objects.requireNonNull(errorData.getStatus())))
				.error(errorData)
				.build()
				.toResponse();
	}

	/**
	 * Lets subclasses reach the request URI, as DeserializationFailedExceptionMapper does for its
	 * log line.
	 */
	@SuppressFBWarnings(justification = "generated code")
	protected Provider<ExternalUriInfo> getUriInfo() {
		return uriInfo;
	}
}
