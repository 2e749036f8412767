/*
 * Declares the conversions of a flow result into a JAX-RS Response. A result can be sent with
 * JSON:API resource objects as primary data, with one included resource of a given type, with data
 * of a given type, or with a list of error data plus resource objects.
 */
package com.taldezo.iam.flow.api.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;

import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Interface for mapping FlowResult into a Response
 */
public interface FlowResultMapper {
    Response toResponse(FlowResult flowResult, ResourceObject<?>... resourceObject);
    Response toResponseWithIncludedResource(FlowResult flowResult, Object includedResource, Class<?> includedResourceType);
    Response toResponseWithData(FlowResult flowResult, Class<?> dataType);
    Response toResponse(FlowResult flowResult, List<ErrorData> errors, ResourceObject<?>... resourceObjects);
}
