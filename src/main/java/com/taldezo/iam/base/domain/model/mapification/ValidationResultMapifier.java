/*
 * Converts a ValidationResult to and from MapifiedValues, storing the valid flag and, through
 * ValidatorErrorMapifier, the list of mapified errors. Demapifying reads the flag first and
 * rebuilds errors only for an invalid result.
 */
package com.taldezo.iam.base.domain.model.mapification;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import java.util.List;

public class ValidationResultMapifier {

    private static final String VALID_KEY = "valid";
    private static final String ERRORS_KEY = "errors";

    public static MapifiedValues mapifyValidationResult(final ValidationResult result) {
        // The errors key is left out when there are no errors, so a valid result maps to just
        // valid=true.
        return mapifiedValues()
                .put(VALID_KEY, result.isValid())
                .putIfNotEmpty(ERRORS_KEY, mapifyCollection(result.getErrors(), ValidatorErrorMapifier::mapifyValidatorError))
                .build();
    }

    public static ValidationResult demapifyValidationResult(final MapifiedValues values) {
        final boolean valid = values.get(VALID_KEY);

        if (valid) {
            return ValidationResult.valid();
        } else {
            // Reached only when the stored flag is false; each error entry is rebuilt through
            // ValidatorErrorMapifier.
            final List<ValidatorError> errors = values.demapifyList(ERRORS_KEY, ValidatorErrorMapifier::demapifyValidatorError);
            return ValidationResult.invalid(errors);
        }
    }

}
