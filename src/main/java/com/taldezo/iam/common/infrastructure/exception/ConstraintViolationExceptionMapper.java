/*
 * Converts a bean-validation ConstraintViolationException into a validation error response. Each
 * violation becomes a ValidatorError through ConstraintViolationMapper, and
 * ValidationToErrorMapper then builds the response from the whole list, in the order the violation
 * set is streamed.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.List;

@Priority(ConstraintViolationExceptionMapper.CONSTRAINT_VIOLATION_MAPPER_PRIORITY)
@Provider
public final class ConstraintViolationExceptionMapper
		implements ExceptionMapper<ConstraintViolationException> {

	public static final int CONSTRAINT_VIOLATION_MAPPER_PRIORITY = 100;

	private final ValidationToErrorMapper errorMapper;

	@Inject
	public ConstraintViolationExceptionMapper(ValidationToErrorMapper errorMapper) {
		this.errorMapper = errorMapper;
	}

	@Override
	public Response toResponse(ConstraintViolationException exception) {
		List<ValidatorError> validationErrors = exception.getConstraintViolations()
				.stream()
				.map(violation -> ConstraintViolationMapper.mapConstraintViolationToError(violation, true))
				.toList();
		return errorMapper.mapToResponse(validationErrors);
	}
}
