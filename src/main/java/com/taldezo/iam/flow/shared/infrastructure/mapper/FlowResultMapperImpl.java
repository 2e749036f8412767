/*
 * Builds JAX-RS responses from flow results as JSON:API documents. A successful result becomes a
 * 200 document. Its primary resource is the result mapped by Orika to the configured
 * FlowResultData type, with the session id as the resource id. Metadata from the result and from
 * the MetadataProvider is added as document meta. A failed result goes instead to errorResponse,
 * which picks the status, error codes and meta. Every map or collection value used as meta or as
 * an extra attribute is passed through mapMeta.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.application.jsonapi.ResourceIdentifierUtils;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataWithId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ma.glasnost.orika.MapperFacade;

public final class FlowResultMapperImpl implements FlowResultMapper {

    private final MapperFacade mapper;
    private final Provider<SessionId> sessionId;
    private final FlowResponseTransformer transformer;
    /**
     * The concrete FlowResultData subtype that successful results are mapped into. It is injected,
     * so each binding of this mapper can produce its own attribute shape.
     */
    private final Class<? extends FlowResultData> flowResultDataType;
    private final Provider<MetadataProvider> metadataProvider;

    @Inject
    public FlowResultMapperImpl(MapperFacade mapper,
                                Provider<SessionId> sessionId,
                                FlowResponseTransformer transformer,
                                Class<? extends FlowResultData> flowResultDataType,
                                Provider<MetadataProvider> metadataProvider) {
        this.mapper = mapper;
        this.sessionId = sessionId;
        this.transformer = transformer;
        this.flowResultDataType = flowResultDataType;
        this.metadataProvider = metadataProvider;
    }

    @Override
    public Response toResponse(FlowResult result, ResourceObject<?>... includedResourceObjects) {
        // Delegates with an empty error list. A failed result then gets its error code from the
        // result itself.
        return toResponse(result, Collections.emptyList(), includedResourceObjects);
    }

    /**
     * Maps an extra object into responseDataType and adds it as the only included resource. Its id
     * comes from ResourceIdentifierUtils.getIdFor(result).
     */
    public Response toResponseWithIncludedResource(FlowResult result, Object dataToInclude,
                                                   Class<?> responseDataType) {
        Object mappedDataToInclude = mapper.map(dataToInclude, responseDataType);

        ResourceObject<Object> objectToInclude = ResourceObject.builder(ResourceIdentifierUtils.getIdFor(result), mappedDataToInclude).build();

        return toResponse(result, Collections.emptyList(), objectToInclude);
    }

    /**
     * Returns the step's data, not the flow result, as the primary resource. Only a successful
     * result that carries data takes this path. A failed result, or a successful one without data,
     * falls back to the standard toResponse. This path adds no meta from the result or the
     * provider.
     */
    public Response toResponseWithData(FlowResult result, Class<?> responseDataType) {
        if (!result.isFailed() && result.data().isPresent()) {
            StepResultData resultData = result.data().get();
            Object data = mapper.map(resultData, responseDataType);
            // The id is the data's own id when it implements StepResultDataWithId. Otherwise it is
            // the id derived from the result.
            String id = idFor(result, resultData);
            ResourceDocument<Object> resourceObject = ResourceObject.builder(id, data).document();
            return Response.ok(resourceObject).build();
        }
        return toResponse(result, Collections.emptyList());
    }

    private String idFor(FlowResult result, StepResultData data) {
        if (data instanceof StepResultDataWithId stepResultDataWithId) {
            return stepResultDataWithId.id();
        }
        return ResourceIdentifierUtils.getIdFor(result);
    }

    @Override
    public Response toResponse(FlowResult result, List<ErrorData> errors, ResourceObject<?>... includedResourceObjects) {
        // A failed result always leads to an error response, and the included resource objects are
        // dropped.
        if (result.isFailed()) {
            return errorResponse(result, errors);
        }
        Response.ResponseBuilder response = Response.ok();
        ResourceDocument<? extends FlowResultData> document = document(result, flowResultDataType);
        // The varargs array becomes the included list directly. Passing none gives an empty list.
        document.setIncluded(Arrays.asList(includedResourceObjects));
        // Result metadata is added before the provider's metadata, and both go into the same meta
        // object.
        result.metadata().forEach((key, value) ->
                document.getMeta().addValue(key, mapMeta(value)));
        metadataProvider.get().metadata().forEach((key, value) ->
                document.getMeta().addValue(key, mapMeta(value)));
        return response.entity(document).build();
    }

    private <V> Object mapMeta(V value) {
        // Orika maps a map or collection to Object as an empty Object, so these pass as they are.
        return value instanceof Map || value instanceof Collection ? value : mapper.map(value, Object.class);
    }

    /**
     * Extra attributes are copied after Orika has mapped the result, so they are added on top of
     * the mapped fields, each value going through mapMeta. The resource id is the current session
     * id, not a flow or step id.
     */
    private <T extends FlowResultData> ResourceDocument<T> document(FlowResult result, Class<T> responseType) {
        T attributes = mapper.map(result, responseType);
        result.additionalAttributes()
                .forEach((key, value) -> attributes.getAdditionalAttributes().put(key, mapMeta(value)));
        return ResourceObject.builder(sessionId.get().id(), attributes).document();
    }

    /**
     * Internal errors get 501 when the error is NOT_IMPLEMENTED, and 500 otherwise. Neither
     * internal case applies the transformer, the additional attributes or the passed errors. All
     * other failures get 400 or 403 and the full set of error details.
     */
    private Response errorResponse(FlowResult result, List<ErrorData> errors) {
        if (result.hasInternalError()) {
            // A 501 response carries only the status: no error code and no meta.
            if (result.error().isPresent() && result.error().get() == GenericStepError.NOT_IMPLEMENTED) {
                return ErrorResponse.notImplemented().build().toResponse();
            }
            ErrorResponse.ErrorResponseBuilder errorResponseBuilder = ErrorResponse.internalServerError();
            result.error().ifPresent(error -> errorResponseBuilder.errorCode(error::name));
            result.metadata().forEach((key, value) -> errorResponseBuilder.meta(key, mapMeta(value)));
            metadataProvider.get().metadata().forEach(
                    (metaKey, metaValue) -> errorResponseBuilder.meta(metaKey, mapMeta(metaValue)));
            return errorResponseBuilder.build().toResponse();
        }
        // The status depends on whether the result names a next step: 400 when it does, 403 when
        // it does not. For example, a failure with a next step and error X, with no errors passed,
        // gives 400 with error code X.
        ErrorResponse.ErrorResponseBuilder builder = result.nextStep()
                .map(s -> ErrorResponse.badRequest()).orElse(ErrorResponse.forbidden());
        // Errors passed in replace the result's own error code, so the two are never both set.
        if (!errors.isEmpty()) {
            errors.forEach(builder::error);
        } else {
            result.error().ifPresent(error -> builder.errorCode(error::name));
        }
        result.metadata().forEach((key, value) -> builder.meta(key, mapMeta(value)));
        metadataProvider.get().metadata().forEach(
                (metaKey, metaValue) -> builder.meta(metaKey, mapMeta(metaValue)));
        // Unlike a success, where extra attributes become resource attributes, here they are added
        // as meta entries after both metadata sources.
        result.additionalAttributes().forEach((key, value) -> builder.meta(key, mapMeta(value)));
        // The transformer runs last, so it sees the builder with every error and meta entry
        // already added.
        transformer.transformErrorResponse(result, builder);
        return builder.build().toResponse();
    }

}
