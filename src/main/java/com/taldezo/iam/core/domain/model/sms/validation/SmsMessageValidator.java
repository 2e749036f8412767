/*
 * Checks SMS message text: blank text fails as required, and otherwise its length is checked
 * against one of two limits chosen by the multi-message flag. The static factories build a
 * validator preset to the single-message limit with no multi-message cap, and can switch
 * multi-message support on.
 */
package com.taldezo.iam.core.domain.model.sms.validation;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SmsMessageValidator implements Validator<String> {

    public static final int MAX_SMS_MESSAGE_LENGTH = 160;

    boolean multiMessageSupport;
    int maxLength;
    Optional<Integer> maxMultiMessageLength;

    @Override
    public ValidationResult validate(String message) {
        // Whitespace-only text counts as blank here, so it is reported as missing rather than too
        // long.
        if (StringUtils.isBlank(message)) {
            return ValidationResult.invalid(ValidatorError.validatorError(GenericError.REQUIRED));
        }
        // With multi-message support maxLength is ignored, and an empty maxMultiMessageLength lets
        // any non-blank length pass.
        if (multiMessageSupport) {
            if (maxMultiMessageLength.isPresent() && message.length() > maxMultiMessageLength.get()) {
                return ValidationResult.invalid(ValidationErrorFactory.maxLengthError(null, maxMultiMessageLength.get(), message.length()));
            }
        } else if (message.length() > maxLength){
            return ValidationResult.invalid(ValidationErrorFactory.maxLengthError(null, maxLength, message.length()));
        }
        return ValidationResult.valid();
    }

    public static Validator<String> defaultValidator() {
        return defaultValidator(false);
    }

    public static Validator<String> defaultValidator(boolean withMultiMessageSupport) {
        return defaultValidatorBuilder().multiMessageSupport(withMultiMessageSupport).build();
    }

    /**
     * The builder is returned already preset, so a caller can override one field, such as
     * maxLength, before calling build.
     */
    public static SmsMessageValidatorBuilder defaultValidatorBuilder() {
        return SmsMessageValidator.builder()
            .maxLength(MAX_SMS_MESSAGE_LENGTH)
            .maxMultiMessageLength(Optional.empty())
            .multiMessageSupport(false);
    }
}
