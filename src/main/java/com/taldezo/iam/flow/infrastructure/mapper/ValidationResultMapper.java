/*
 * Only a contract. The two toErrorData overloads build JSON:API error entries from a
 * ValidationResult, taking error codes from a StepError or from a given ErrorCodeMapper.
 * toValidationResponse produces the complete HTTP response for a flow result.
 */
package com.taldezo.iam.flow.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.error.ErrorData;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ErrorCodeMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepError;

import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Maps {@link ValidationResult}s to lists of {@link ErrorData} objects and flow results to validation responses.
 */
public interface ValidationResultMapper {

    List<ErrorData> toErrorData(StepError stepError, ValidationResult result);

    List<ErrorData> toErrorData(ErrorCodeMapper defaultErrorCodeMapper, ValidationResult result);

    Response toValidationResponse(FlowResult flowResult);
}
