package com.taldezo.iam.base.domain.service.validation;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import jakarta.annotation.Nullable;

/**
 * Factory for creating different types of ValidatorErrors for Invalid objects.
 */
public final class ValidationErrorFactory {

    /**
     * @param field name of field
     * @param minLength min length
     * @param actualLength actual length
     * @return {@link ValidatorError}
     */
    public static ValidatorError minLengthError(@Nullable String field, int minLength, int actualLength) {
        // The values are attached under the keys "minLength" and "actualLength". Anything reading
        // the error parameters depends on these exact keys.
        return ValidatorError.validatorErrorBuilder(GenericError.MIN_LENGTH)
                .field(field)
                .parameter("minLength", minLength)
                .parameter("actualLength", actualLength)
                .build();
    }

    /**
     * @param field name of field
     * @param maxLength max length
     * @param actualLength actual length
     * @return {@link ValidatorError}
     */
    public static ValidatorError maxLengthError(@Nullable String field, int maxLength, int actualLength) {
        // The values are attached under the keys "maxLength" and "actualLength".
        return ValidatorError.validatorErrorBuilder(GenericError.MAX_LENGTH)
                .field(field)
                .parameter("maxLength", maxLength)
                .parameter("actualLength", actualLength)
                .build();
    }

    /**
     * @param field name of field
     * @return {@link ValidatorError}
     */
    public static ValidatorError fieldRequiredError(@Nullable String field) {
        // A REQUIRED error carries no parameters, only the code and the field, which may be null.
        return ValidatorError.validatorErrorBuilder(GenericError.REQUIRED)
                .field(field)
                .build();
    }

    /**
     * @param field name of field
     * @return {@link ValidatorError}
     */
    public static ValidatorError invalidValueError(@Nullable String field) {
        // An INVALID_VALUE error carries no parameters, only the code and the possibly null field.
        return ValidatorError.validatorErrorBuilder(GenericError.INVALID_VALUE)
                .field(field)
                .build();
    }


    // static factory
    private ValidationErrorFactory() {
    }
}
