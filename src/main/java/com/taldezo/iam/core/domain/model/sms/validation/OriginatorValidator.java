/*
 * Checks an SMS originator. Blank input is accepted when optional is set and rejected as required
 * otherwise. Non-blank input is classified as numeric or alphanumeric, and its length is capped by
 * the matching limit. Numeric means digits only, with one optional leading plus. The default
 * builder sets limits of 16 and 11 and makes the originator required.
 */
package com.taldezo.iam.core.domain.model.sms.validation;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

/**
 * Validates a SMS message originator which can be:
 * <ul>
 * <li>numeric: national or international format
 * <li>alphanumeric
 * </ul>
 *
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(makeFinal = false, level = lombok.AccessLevel.PRIVATE)
public final class OriginatorValidator implements Validator<String> {

    public static final int MAX_ALPHANUMERIC_LENGTH = 11;
    public static final int MAX_NUMERIC_LENGTH = 16;

    /**
     * These limits have no builder default: an unset one is 0, which makes every non-blank
     * originator too long.
     */
    int maxNumericLength;
    int maxAlphanumericLength;

    boolean optional;

    @Override
    public ValidationResult validate(String originator) {

        if (StringUtils.isBlank(originator) && optional) {
            return ValidationResult.valid();
        }

        if (StringUtils.isBlank(originator)) {
            return blankValidationError();
        }

        // The plus counts toward the length. For example, "+4917612345678" is 14 characters,
        // numeric, under the limit of 16 and valid, while "MyShopNews1" is alphanumeric at exactly
        // 11 characters and passes.
        boolean isNumeric = isNumericIgnoringPrefix(originator);
        int maxLen = isNumeric ? maxNumericLength : maxAlphanumericLength;
        if (originator.length() > maxLen) {
            return maxLengthValidationError(originator, maxLen);
        }

        return ValidationResult.valid();
    }

    private boolean isNumericIgnoringPrefix(String originator) {
        if (Strings.CS.startsWith(originator, "+")) {
            // A lone "+" leaves an empty remainder, which StringUtils.isNumeric treats as not
            // numeric, so it falls under the alphanumeric limit.
            return StringUtils.isNumeric(originator.substring(1));
        }
        return StringUtils.isNumeric(originator);
    }

    private ValidationResult blankValidationError() {
        return ValidationResult.invalid(ValidatorError.validatorError(GenericError.REQUIRED));
    }

    private ValidationResult maxLengthValidationError(String originator, int maxLen) {
        return ValidationResult.invalid(ValidationErrorFactory.maxLengthError(null, maxLen, originator.length()));
    }

    public static Validator<String> defaultValidator() {
        return defaultValidatorBuilder().build();
    }

    public static OriginatorValidatorBuilder defaultValidatorBuilder() {
        return OriginatorValidator.builder()
                .maxNumericLength(MAX_NUMERIC_LENGTH)
                .maxAlphanumericLength(MAX_ALPHANUMERIC_LENGTH)
                .optional(false);
    }

}
