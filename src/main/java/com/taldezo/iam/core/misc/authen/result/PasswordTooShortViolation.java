/*
 * Violation for a password shorter than the required minimum, keeping both lengths as parameters
 * from which demapify rebuilds it.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import org.apache.commons.lang3.Validate;

public final class PasswordTooShortViolation extends PasswordPolicyViolation {
	private static final String MIN_LENGTH_KEY = "minLength";
	private static final String ACTUAL_LENGTH_KEY = "actualLength";

	public PasswordTooShortViolation(int minLength, int actualLength) {
		super();
		// Throws IllegalArgumentException unless actualLength is below minLength: min 8 with
		// actual 5 passes, while 8 and 8 is rejected.
		Validate.isTrue(actualLength < minLength, "The actual password length must be smaller than the minimum required length");
		setDescription("Password too short. Minimum required length is " + minLength + ", actual password length is only " + actualLength + ".");
		setStringResourceKey("pwd-too-short");
		addParameter(MIN_LENGTH_KEY, minLength);
		addParameter(ACTUAL_LENGTH_KEY, actualLength);
	}

	/**
	 * Both lengths go through the constructor again, so stored values that break the
	 * actual-under-min rule fail here as well.
	 */
	public static PasswordTooShortViolation demapify(MapifiedValues mapified) {
		return new PasswordTooShortViolation(parameters(mapified).get(MIN_LENGTH_KEY), parameters(mapified).get(ACTUAL_LENGTH_KEY));
	}
}
