/*
 * Checks a username string: blank input fails as required, input shorter than a configured minimum
 * fails with a length error, and anything else is valid. Instances come from the Lombok builder,
 * usually through the preset default builder.
 */
package com.taldezo.iam.core.domain.model.user.validation;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.invalid;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;
import static com.taldezo.iam.base.api.domain.model.validation.ValidatorError.validatorError;
import static com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory.minLengthError;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * Validate a username
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UsernameValidator implements Validator<String> {

	/**
	 * Only the default builder applies this preset; a direct builder() call leaves the int at 0,
	 * which turns the length check off.
	 */
	private static final int MIN_LENGTH = 2;

	private final int minLength;

	@Override
	public ValidationResult validate(String userId) {

		// Blank covers null, empty and whitespace-only input, so the length check below never sees
		// null.
		if (isBlank(userId)) {
			return invalid(validatorError("username", GenericError.REQUIRED));
		}
		// Length counts raw characters, whitespace included; with the default of 2, "a" fails with
		// minimum 2 and actual 1.
		if (userId.length() < minLength) {
			return invalid(minLengthError("username", minLength, userId.length()));
		}
		return valid();
	}

	/**
	 * The default validator for the input
	 */
	public static Validator<String> defaultValidator() {
		return defaultValidatorBuilder().build();
	}

	/**
	 * The default validator builder for the input
	 */
	public static UsernameValidatorBuilder defaultValidatorBuilder() {
		return builder().minLength(MIN_LENGTH);
	}
}
