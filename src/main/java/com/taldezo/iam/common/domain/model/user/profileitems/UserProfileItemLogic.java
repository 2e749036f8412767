/*
 * Defines the contract that each profile item type implements for validation, persistence
 * conversion and modifiability. It also holds a helper that decides whether validation must run,
 * and an enum of check outcomes that map to generic validation errors.
 */
package com.taldezo.iam.common.domain.model.user.profileitems;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;

import jakarta.annotation.Nullable;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public interface UserProfileItemLogic {

	CheckResult validate(Object value, @Nullable Object oldValue, @Nullable String userId);

	Object formatForPersistence(Object value);

	Object transformPersistentValue(Object value);

	boolean isModifiable(Object value);

	/**
	 * Returns true when every value is validated or the new value is null or blank; otherwise it
	 * returns true only when the value differs from oldValue, so "a" against "a" skips validation.
	 */
	static boolean validationRequired(Object value, Object oldValue, boolean validateOnlyChangedValues) {
		// if no value is set, we cannot decide if it is unchanged
		if (!validateOnlyChangedValues || value == null || StringUtils.isBlank(value.toString())) {
			return true;
		}

		return !Objects.equals(value, oldValue);

	}

	enum CheckResult {
		IS_OK, REQUIRED, WRONG_FORMAT, INVALID_VALUE, OUTSIDE_RANGE, NOT_UNIQUE;

		public ValidationResultType convertToValidationResultType() {
			if (NOT_UNIQUE == this) {
				return GenericError.NOT_UNIQUE;
			}
			if (OUTSIDE_RANGE == this) {
				return GenericError.OUTSIDE_RANGE;
			}
			if (REQUIRED == this) {
				return GenericError.REQUIRED;
			}
			if (WRONG_FORMAT == this) {
				return GenericError.WRONG_FORMAT;
			}
			// IS_OK also lands here, but UserProfileItemDetails.validate never converts it.
			return GenericError.INVALID_VALUE;
		}
	}

}
