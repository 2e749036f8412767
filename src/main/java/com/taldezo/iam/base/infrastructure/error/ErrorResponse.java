/*
 * Describes an HTTP error reply built with the Lombok builder. The static factories set the
 * status, and callers then add errors, meta, headers, an optional code and a log text. toResponse
 * builds a new JAX-RS Response, while applyTo writes into a container response that already
 * exists. Both turn the instance into an ErrorDocument, copy the headers, and log. If no error
 * entries were added, one entry is made from the status, a generated id and the code name.
 */
package com.taldezo.iam.base.infrastructure.error;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.CONFLICT;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;
import static jakarta.ws.rs.core.Response.Status.NOT_IMPLEMENTED;
import static jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;
import static jakarta.ws.rs.core.Response.Status.UNAUTHORIZED;

import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.error.ErrorData.ErrorDataBuilder;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;

import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.base.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Error response rendered as a JSON:API {@link ErrorDocument}.
 */
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@Builder
@AllArgsConstructor
public final class ErrorResponse {

    private static final Random RANDOM_GENERATOR = SeededSecureRandom.getInstance();
    private static final ELogger LOG = ELoggerFactory.getLogger(ErrorResponse.class);

    @Nullable
    private final String log;
    /**
     * Not final because setId fills it lazily and then reuses it, so converting the same instance
     * more than once keeps one id.
     */
    @Nullable
    private String errorId;
    @Nullable
    private final RestErrorCode errorCode;
    @Singular
    private final List<ErrorData> errors;
    @Singular("meta")
    private final Map<String, Object> meta;
    @Singular
    private final Map<String, Object> headers;
    /**
     * Used for the HTTP status of the reply and for the status of the entry made in
     * simpleErrorData.
     */
    private final Status status;

    public static ErrorResponseBuilder badRequest() {
        return builder().status(BAD_REQUEST);
    }

    public static ErrorResponseBuilder unauthorized() {
        return builder().status(UNAUTHORIZED);
    }

    public static ErrorResponseBuilder forbidden() {
        return builder().status(FORBIDDEN);
    }

    public static ErrorResponseBuilder notFound() {
        return builder().status(NOT_FOUND);
    }

    public static ErrorResponseBuilder conflict() {
        return builder().status(CONFLICT);
    }

    public static ErrorResponseBuilder internalServerError() {
        return builder().status(INTERNAL_SERVER_ERROR);
    }

    public static ErrorResponseBuilder serviceUnavailable() {
        return builder().status(SERVICE_UNAVAILABLE);
    }

    public static ErrorResponseBuilder notImplemented() {
        return builder().status(NOT_IMPLEMENTED);
    }

    /**
     * Either the added entries or one made-up entry become the document's errors. Then every meta
     * pair is copied into the document metadata.
     */
    private ErrorDocument toErrorDocument() {
        ErrorDocument errorDocument = new ErrorDocument();
        if (errors.isEmpty()) {
            errorDocument.setErrors(Arrays.asList(simpleErrorData(errorCode)));
        } else {
            errorDocument.setErrors(errors);
        }
        // This relies on a new ErrorDocument already having a meta object, and stops with an
        // exception if it does not.
        DocumentMetadata metadata = Objects.requireNonNull(errorDocument.getMeta());
        meta.forEach(metadata::addValue);

        return errorDocument;
    }

    /**
     * The code name is added only when a RestErrorCode was given. The status and id are always
     * set.
     */
    private ErrorData simpleErrorData(RestErrorCode code) {
        ErrorDataBuilder errorData = ErrorData.builder().status(status.getStatusCode());
        setId(errorData);
        if (code != null) {
            errorData.code(code.name());
        }
        return errorData.build();
    }

    /**
     * The document is built before the headers are copied and logged after them. Every call builds
     * a new document.
     */
    public Response toResponse() {
        Response.ResponseBuilder response = responseBuilder();
        ErrorDocument errorDocument = toErrorDocument();
        response.entity(errorDocument);
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            response.header(entry.getKey(), entry.getValue());
        }
        log(errorDocument.getErrors());
        return response.build();
    }

    /**
     * Headers are added, not replaced, so values already in the context are kept next to them.
     */
    public void applyTo(ContainerResponseContext response) {
        ErrorDocument errorDocument = toErrorDocument();
        response.setEntity(errorDocument);
        response.setStatusInfo(status);
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            response.getHeaders().add(entry.getKey(), entry.getValue());
        }
        log(errorDocument.getErrors());
    }

    private void setId(ErrorDataBuilder errorData) {
        if (errorId == null) {
            errorId = generateId();
        }
        errorData.id(errorId);
    }

    /**
     * The id is the last four digits of the clock in milliseconds plus four random digits.
     * Example: a time ending in 12345 gives 2345, and nextInt -87654321 % 10000 = -4321, which
     * gives 4321, so the id is "2345:4321".
     */
    private String generateId() {
        long time = System.currentTimeMillis() % 10_000;
        long random = Math.abs(RANDOM_GENERATOR.nextInt() % 10_000);
        return String.format("%04d:%04d", time, random);
    }

    private Response.ResponseBuilder responseBuilder() {
        return Response.status(status);
    }

    /**
     * Only 5xx entries that have an id reach the error log. The free text in log goes to info,
     * whatever the status.
     */
    private void log(List<ErrorData> errorData) {
        getErrors(errorData).ifPresent(errorString -> LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, String.format("Errors: %s", errorString)));

        if (log != null) {
            LOG.info(log);
        }
    }

    /**
     * Entries without an id are dropped before asString, so asString does not return empty for any
     * entry that gets through. The results are joined with ", ", and empty is returned when
     * nothing is left.
     */
    private static Optional<String> getErrors(List<ErrorData> errorDatas) {
        String errorIds = errorDatas.stream().filter(ErrorDatas::is5xxStatus).filter(errorData -> !Strings.isNullOrEmpty(errorData.getId()))
                .map(ErrorDatas::asString).flatMap(Optional::stream).collect(Collectors.joining(", "));
        return errorIds.isBlank() ? Optional.empty() : Optional.of(errorIds);
    }

}
