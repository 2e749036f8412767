/*
 * Copies a validation result so that each error points at a given field name.
 */
package com.taldezo.iam.common.domain.service.validation;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import java.util.List;
import java.util.stream.Collectors;

public final class ValidationResultFieldNameHelper {

    private ValidationResultFieldNameHelper() {
    }

    public static ValidationResult setFieldName(ValidationResult validationResult, String fieldName) {
        // Each error is rebuilt with the new field name, keeping its type and parameters. The copy
        // is always built through ValidationResult.invalid, whatever kind of result was passed in.
        return ValidationResult.invalid((List) validationResult.getErrors().stream()
                .map(e -> ValidatorError.validatorErrorBuilder(fieldName, e.getType()).parameters(e.getParameters()).build())
                .collect(Collectors.toList()));
    }
}
