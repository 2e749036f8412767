/*
 * Checks a FIDO credential display name against required, length and blank rules, and reports the
 * first broken rule as a validation error for the displayName field; isValid and validate share
 * the same check.
 */
package com.taldezo.iam.flow.shared.application.configuration.fido;

import static com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory.fieldRequiredError;
import static com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory.invalidValueError;
import static com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory.maxLengthError;
import static com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory.minLengthError;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

public final class FidoDisplayNameValidation {

	private static final String DISPLAY_NAME_FIELD = "displayName";

	public static Boolean isValid(String toValidate) {
		return doValidation(toValidate).isValid();
	}

	public static ValidationResult validate(String toValidate) {
		return doValidation(toValidate);
	}

	private static ValidationResult doValidation(String displayName) {
		if (displayName == null) {
			return ValidationResult.invalid(fieldRequiredError(DISPLAY_NAME_FIELD));
		}

		// Checked before emptiness, so a 101-character name yields a max-length error with limit
		// 100 and actual length 101.
		int lengthLimit = 100;
		if (displayName.length() > lengthLimit) {
			return ValidationResult.invalid(
					maxLengthError(DISPLAY_NAME_FIELD, lengthLimit, displayName.length()));
		}

		int minLength = 1;
		if (displayName.isEmpty()) {
			return ValidationResult.invalid(minLengthError(DISPLAY_NAME_FIELD,
					minLength, displayName.length()));
		}

		// Reached only for names of 1 to 100 characters; for example, three spaces pass both
		// length checks but fail here with an invalid-value error.
		if (displayName.isBlank()) {
			return ValidationResult.invalid(invalidValueError(DISPLAY_NAME_FIELD));
		}
		return ValidationResult.valid();
	}

}
