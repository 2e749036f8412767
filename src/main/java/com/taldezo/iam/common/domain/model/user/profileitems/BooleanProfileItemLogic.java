package com.taldezo.iam.common.domain.model.user.profileitems;

import lombok.Builder;

import org.apache.commons.lang3.Strings;

/**
 * Implements the logic related to the {@link UserProfileItemType#BOOLEAN} {@link UserProfileItemType}.
 */
@Builder
public class BooleanProfileItemLogic implements UserProfileItemLogic {

	/**
	 * If set to {@code true}, persistent values are formatted as Boolean objects, otherwise as Strings containing "true"/"false".
	 */
	private final boolean formatAsBooleanObject;

	/**
	 * If set to {@code true}, profile items are validated only if their values have changed, otherwise always.
	 */
	private final boolean validateOnlyChangedValues;

	/**
	 * If set to {@code false}, values are mandatory.
	 */
	private final boolean optional;

	/**
	 * If set to {@code true}, the value can be modified via the self service interface. If set to {@code false}, the value cannot be
	 * modified,
	 * because it is hidden from the user, read-only or pre-filled when a form is submitted.
	 */
	private final boolean modifiable;

	@Override
	public CheckResult validate(final Object newValue, final Object oldValue, final String uid) {
		if (!UserProfileItemLogic.validationRequired(newValue, oldValue, validateOnlyChangedValues)) {
			return CheckResult.IS_OK;
		}

		final Boolean bool = asBoolean(newValue);

		// A mandatory item must be true. False, a null value and any string other than "true" all
		// count as missing, because asBoolean maps them to false.
		if (!optional && !bool) {
			return CheckResult.REQUIRED;
		}

		// This runs after the required check, so a mandatory item given "yes" reports REQUIRED
		// rather than WRONG_FORMAT. The comparison ignores case, so "TRUE" passes.
		if (newValue instanceof String s && !Strings.CI.equals(s, Boolean.TRUE.toString()) &&
				!Strings.CI.equals(s, Boolean.FALSE.toString())) {
			return CheckResult.WRONG_FORMAT;
		}

		return CheckResult.IS_OK;
	}

	@Override
	public Object formatForPersistence(final Object value) {
		return formatAsBooleanObject ? asBoolean(value) : asBoolean(value).toString();
	}

	private Boolean asBoolean(final Object value) {
		if (value instanceof Boolean b) {
			return b;
		}
		if (value instanceof Number n) {
			// Numbers are truncated before the comparison: 2.7 gives 2 and is true, 0.9 gives 0
			// and is false, and negatives are false.
			return n.intValue() >= 1;
		}
		// Null parses to false. Any type other than Boolean, Number or String throws
		// ClassCastException here.
		return Boolean.parseBoolean((String) value);
	}

	@Override
	public Object transformPersistentValue(final Object value) {
		return asBoolean(value);
	}

	@Override
	public boolean isModifiable(final Object value) {
		return modifiable;
	}

}
