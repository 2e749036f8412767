/*
 * Violation for a password longer than the allowed maximum, keeping both lengths as parameters
 * from which demapify rebuilds it.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import org.apache.commons.lang3.Validate;

public final class PasswordTooLongViolation extends PasswordPolicyViolation {
	private static final String MAX_LENGTH_KEY = "maxLength";
	private static final String ACTUAL_LENGTH_KEY = "actualLength";

	public PasswordTooLongViolation(int maxLength, int actualLength) {
		super();
		// Throws IllegalArgumentException unless actualLength exceeds maxLength: max 64 with
		// actual 70 passes, while 64 and 64 is rejected.
		Validate.isTrue(actualLength > maxLength, "The actual password length must be smaller than the maximum required length");
		setDescription("Password too long. Maximum allowed length is " + maxLength + ", but actual password length is " + actualLength + ".");
		setStringResourceKey("pwd-too-long");
		addParameter(ACTUAL_LENGTH_KEY, actualLength);
		addParameter(MAX_LENGTH_KEY, maxLength);
	}

	/**
	 * Both lengths go through the constructor again, so stored values that break the
	 * actual-over-max rule fail here as well.
	 */
	public static PasswordTooLongViolation demapify(MapifiedValues mapified) {
		return new PasswordTooLongViolation(parameters(mapified).get(MAX_LENGTH_KEY), parameters(mapified).get(ACTUAL_LENGTH_KEY));
	}
}
