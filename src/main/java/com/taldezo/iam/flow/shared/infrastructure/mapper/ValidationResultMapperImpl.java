/*
 * Turns validation results into error data and HTTP responses for flow steps. Both mappers come
 * through providers and are fetched fresh on each call. A step error's name can serve as the error
 * code, or a custom code mapper can be passed instead. The validation response builds errors only
 * when the result is invalid.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ErrorCodeMapper;
import com.taldezo.iam.base.infrastructure.mapper.StaticErrorCodeMapper;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.infrastructure.mapper.ValidationResultMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Response;

import java.util.List;

public class ValidationResultMapperImpl implements ValidationResultMapper {

  private final Provider<ValidationToErrorMapper> errorMapper;
  private final Provider<FlowResultMapper> flowResultMapper;

  @Inject
  public ValidationResultMapperImpl(
      Provider<ValidationToErrorMapper> errorMapper,
      Provider<FlowResultMapper> flowResultMapper) {
    this.errorMapper = errorMapper;
    this.flowResultMapper = flowResultMapper;
  }

  @Override
  public List<ErrorData> toErrorData(StepError stepError, ValidationResult validationResult) {
    // Wraps the step error's name as a fixed code mapper, so every validation error gets that name
    // as its code.
    return toErrorData(StaticErrorCodeMapper.of(stepError::name), validationResult);
  }

  @Override
  public List<ErrorData> toErrorData(
      ErrorCodeMapper errorCodeMapper, ValidationResult validationResult) {

    // A code mapper is attached to the error mapper obtained for this call only, leaving later
    // calls unaffected.
    return errorMapper
        .get()
        .withErrorCodeMapper(errorCodeMapper)
        .toErrorData(validationResult.getErrors());
  }

  @Override
  public Response toValidationResponse(FlowResult result) {
    // If the result carries no validation step data, it counts as valid and falls through to a
    // plain response.
    ValidationResult validationResult = result.data(ValidationStepResultData.class)
        .map(ValidationStepResultData::result)
        .orElse(ValidationResult.valid());

    if (!validationResult.isValid()) {
      // An invalid result must carry a step error, since its name supplies the error codes.
      List<ErrorData> errors = toErrorData(result.error().get(), validationResult);
      return flowResultMapper.get().toResponse(result, errors, new ResourceObject[0]);
    } else {
      return flowResultMapper.get().toResponse(result, new ResourceObject[0]);
    }
  }
}
