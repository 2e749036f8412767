/*
 * Checks a date range against optional required-bound rules and the order of its two ends,
 * collecting every problem found instead of stopping at the first one. Errors are reported under
 * the configured field names, and the result is valid only when nothing was collected.
 */
package com.taldezo.iam.common.application.service.validation;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.core.misc.util.DateRange;

import lombok.Builder;

import java.util.ArrayList;
import java.util.List;

import static com.taldezo.iam.base.api.domain.model.validation.GenericError.AFTER;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.REQUIRED;
import static com.taldezo.iam.base.api.domain.model.validation.ValidatorError.validatorErrorBuilder;
import static java.util.Objects.requireNonNull;

@Builder
public final class DateRangeValidator implements Validator<DateRange> {
    /**
     * When true, a missing start instant yields a REQUIRED error keyed by fromFieldName;
     * mandatoryTo works the same way for the end.
     */
    private final boolean mandatoryFrom;
    private final boolean mandatoryTo;
    private final String fromFieldName;
    private final String toFieldName;

    @Override
    public ValidationResult validate(DateRange range) {
        List<ValidatorError> errors = new ArrayList<>();

        if (mandatoryFrom && range.getFromInstant() == null) {
            errors.add(ValidatorError.validatorError(fromFieldName, REQUIRED));
        }
        if (mandatoryTo && range.getToInstant() == null) {
            errors.add(ValidatorError.validatorError(toFieldName, REQUIRED));
        }
        // The order check runs only when both ends are set, and isBefore is strict, so equal
        // instants pass.
        if (range.bothDatesSet() && requireNonNull(range.getToInstant())
                .isBefore(requireNonNull(range.getFromInstant()))) {
            // A reversed range is reported against the end field, with the start date passed as
            // the "after" parameter.
            errors.add(validatorErrorBuilder(toFieldName, AFTER)
                    .parameter("after", range.getFromDate())
                    .build());
        }
        // With mandatoryFrom set, a missing start and a present end, exactly one REQUIRED error on
        // the start field is returned, because the order check is skipped.
        return errors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(errors);
    }
}
