/*
 * Turns a ValidationException into an HTTP response by passing the exception's error list to the
 * injected ValidationToErrorMapper. The bad-request status and VALIDATION_FAILED code handed to
 * the base class are not used by the toResponse override here.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.infrastructure.exceptions.ValidationException;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
public class ValidationExceptionMapper extends BaseExceptionMapper<ValidationException> {

	private final ValidationToErrorMapper errorMapper;

	@Inject
	public ValidationExceptionMapper(jakarta.inject.Provider<ExternalUriInfo> uriInfo, ValidationToErrorMapper errorMapper) {
		super(Response.Status.BAD_REQUEST, GenericRestErrorCode.VALIDATION_FAILED, uriInfo);
		this.errorMapper = errorMapper;
	}

	@Override
	public Response toResponse(ValidationException exception) {
		// The returned response is exactly what mapToResponse builds from getErrors(). Nothing
		// from the base class is added to it.
		return errorMapper.mapToResponse(exception.getErrors());
	}

}
