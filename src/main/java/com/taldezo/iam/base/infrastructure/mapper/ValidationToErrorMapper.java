/*
 * Turns validator errors into JSON:API error entries and HTTP error responses. Configuration
 * happens through chained with and use calls that change this same instance and return it, setting
 * the status, the error code mapper, and whether each error's field becomes a source pointer, a
 * source parameter, or both. That configuration must be done before map, mapToResponse or
 * toErrorData, which read it for every error. mapToResponse builds the entries, logs them at debug
 * level with the request path, picks an explicit or inferred status and wraps the entries in an
 * ErrorResponse. The static helpers build single entries or documents without using any instance
 * state.
 */
package com.taldezo.iam.base.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorDataFormatter;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiErrorSourcePointerMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiResourceObjectArrayFieldMapper;
import com.taldezo.iam.base.infrastructure.transfer.response.ValidationErrorMetadata;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

public class ValidationToErrorMapper {

    protected static final ELogger LOG = ELoggerFactory.getLogger(ValidationToErrorMapper.class);

    /**
     * Empty means mapToResponse infers the status from the set of error types.
     */
    private Optional<Response.Status> status = Optional.empty();
    private ErrorCodeMapper errorCodeMapper = new ValidationFailedErrorCodeMapper();
    /**
     * Defaults to prefixing a slash to the field name; withSourceParameter empties it, so no
     * pointer is written until another pointer mapper is set.
     */
    private Optional<FieldMapper> fieldToSourcePointerMapper = Optional.of(new IdentityFieldMapper());
    private Optional<String> sourceParameter = Optional.empty();

    private final Provider<ExternalUriInfo> uriInfo;

    @Inject
    public ValidationToErrorMapper(Provider<ExternalUriInfo> uriInfo) {
        this.uriInfo = uriInfo;
    }

    /**
     * Switches the source from a pointer to a fixed parameter name; calling a pointer-setting
     * method afterwards keeps the parameter, so both are then filled.
     */
    public ValidationToErrorMapper withSourceParameter(String parameter) {
        this.sourceParameter = Optional.of(parameter);
        this.fieldToSourcePointerMapper = Optional.empty();
        return this;
    }

    /**
     * Same effect as withFieldMapper.
     */
    public ValidationToErrorMapper withFieldToSourcePointerMapper(FieldMapper mapper) {
        this.fieldToSourcePointerMapper = Optional.of(mapper);
        return this;
    }

    public ValidationToErrorMapper withStatus(Response.Status status) {
        this.status = Optional.of(status);
        return this;
    }

    public ValidationToErrorMapper withJsonApiAttributesMapper() {
        this.fieldToSourcePointerMapper = Optional.of(JsonApiErrorSourcePointerMapper.jsonApiErrorSourcePointerMapper());
        return this;
    }

    /**
     * Like the no-argument variant, but tells the pointer mapper which field name counts as the
     * resource id.
     */
    public ValidationToErrorMapper withJsonApiAttributesMapper(String fieldNameAsId) {
        this.fieldToSourcePointerMapper = Optional.of(JsonApiErrorSourcePointerMapper.builder().idField(fieldNameAsId).build());
        return this;
    }

    public ValidationToErrorMapper withFieldMapper(FieldMapper fieldMapper) {
        this.fieldToSourcePointerMapper = Optional.of(fieldMapper);
        return this;
    }

    /**
     * Pointers are resolved against the given request resource array.
     */
    public <T> ValidationToErrorMapper withJsonApiArrayParameterMapper(List<ResourceObject<T>> requestData) {
        this.fieldToSourcePointerMapper = Optional.of(JsonApiResourceObjectArrayFieldMapper.withRequestData(requestData));
        return this;
    }

    /**
     * One entry per error, in list order; an empty list gives an empty array. The code is the name
     * of whatever RestErrorCode the current error code mapper returns.
     */
    public ErrorData[] map(List<ValidatorError> validationErrors) {
        return validationErrors.stream()
            .map(error ->
            ErrorData
                .builder()
                .code(errorCodeMapper.map(error).name())
                .source(createSource(error.getField()))
                .meta(withMeta(error))
                .build()
        ).toList().toArray(new ErrorData[0]);
    }

    /**
     * A fresh Source is built for each error; with neither a parameter nor a pointer mapper
     * configured it stays empty.
     */
    private ErrorData.Source createSource(String errorFieldName) {
        ErrorData.Source source = new ErrorData.Source();

        sourceParameter.ifPresent(source::setParameter);
        fieldToSourcePointerMapper.ifPresent(mapper -> source.setPointer(mapper.map(errorFieldName)));

        return source;
    }

    /**
     * Fixes one code for every error and replaces any earlier error code mapper.
     */
    public ValidationToErrorMapper useErrorCode(RestErrorCode errorCode) {
        return withErrorCodeMapper(StaticErrorCodeMapper.of(errorCode));
    }

    public ValidationToErrorMapper withErrorCodeMapper(ErrorCodeMapper mapper) {
        this.errorCodeMapper = mapper;
        return this;
    }

    public Response mapToResponse(List<ValidatorError> validationErrors) {
        // Collects the distinct types before mapping, e.g. two NOT_UNIQUE errors give the set
        // {NOT_UNIQUE}, which is what the status inference checks.
        Set<ValidationResultType> resultTypes = determineResultTypes(validationErrors);
        ErrorData[] errorData = map(validationErrors);

        logErrorData(errorData);

        // Inference runs only when withStatus was never called.
        Response.Status responseStatus = status.orElseGet(() -> inferStatusFromErrors(resultTypes));

        ErrorResponse.ErrorResponseBuilder errorResponseBuilder = ErrorResponse.builder().status(responseStatus);
        Arrays.stream(errorData).forEach(errorResponseBuilder::error);

        return errorResponseBuilder.build().toResponse();
    }

    private static Set<ValidationResultType> determineResultTypes(List<ValidatorError> validationErrors) {
        return validationErrors.stream()
            .map(ValidatorError::getType)
            .collect(Collectors.toSet());
    }

    /**
     * Same entries and logging as mapToResponse, but without a response; the list is fixed-size
     * and backed by the array.
     */
    public List<ErrorData> toErrorData(List<ValidatorError> validationErrors) {
        ErrorData[] errorData = map(validationErrors);
        logErrorData(errorData);
        return Arrays.asList(errorData);
    }

    /**
     * Entries are joined with comma and space, and the path gets a leading slash only if it lacks
     * one, e.g. users becomes /users. The provider is queried on every call.
     */
    private void logErrorData(ErrorData[] errorData) {
        String errorDataString = Arrays.stream(errorData)
            .map(ErrorDataFormatter::formatErrorData)
            .collect(Collectors.joining(", "));
        String message = String
            .format("Call to '%s' resulted in validation failures: %s",
                    Strings.CS.prependIfMissing(uriInfo.get().getPath(), "/"),
                    errorDataString);

        LOG.debug(message);
    }

    /**
     * CONFLICT only when exactly one type occurs and it is NOT_UNIQUE or CONFLICT; {NOT_UNIQUE,
     * CONFLICT} has size 2 and, like an empty set, gives BAD_REQUEST.
     */
    private static Response.Status inferStatusFromErrors(Set<ValidationResultType> resultTypes) {
        if (resultTypes.size() == 1) {
            if (resultTypes.contains(GenericError.NOT_UNIQUE) ||
                resultTypes.contains(GenericError.CONFLICT)
            ) {
                return Response.Status.CONFLICT;
            }
        }

        return Response.Status.BAD_REQUEST;
    }

    /**
     * An error without a type gets null meta; otherwise detail is the type id, and empty
     * parameters are stored as null rather than empty.
     */
    private static ValidationErrorMetadata withMeta(ValidatorError error) {
        ValidationErrorMetadata meta = new ValidationErrorMetadata();
        if (error.getType() == null) {
            return null;
        }
        meta.setDetail(error.getType().getId());
        meta.setParameters(error.getParameters().isEmpty() ? null : error.getParameters());
        return meta;
    }

    /**
     * Detail-only metadata; parameters stay unset.
     */
    private static ValidationErrorMetadata withMeta(String detail) {
        ValidationErrorMetadata meta = new ValidationErrorMetadata();
        meta.setDetail(detail);
        return meta;
    }

    private static ErrorData.Source sourcePointerMapper(String pointer) {
        ErrorData.Source source = new ErrorData.Source();
        source.setPointer(pointer);
        return source;
    }

    /**
     * Builds a one-entry error document without any instance configuration.
     */
    public static ErrorDocument error(RestErrorCode code, ValidationResultType validationResultType, String pointer) {
        ErrorData[] errors = {
            createErrorData(code, validationResultType, pointer)
        };

        return new ErrorDocument(errors);
    }

    /**
     * The pointer is used as given, with no field mapping or slash prefix, and the meta detail is
     * the type id.
     */
    public static ErrorData createErrorData(RestErrorCode errorCode, ValidationResultType validationResultType, String sourcePointer) {
        return ErrorData.builder()
                        .code(errorCode.name())
                        .meta(withMeta(validationResultType.getId()))
                        .source(sourcePointerMapper(sourcePointer))
                        .build();
    }
}
