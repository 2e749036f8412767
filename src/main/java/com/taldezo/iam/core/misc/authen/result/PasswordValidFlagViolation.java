/*
 * Violation raised when the password is refused because of the user's password valid flag; it has
 * a fixed description and resource key and no parameters.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

public final class PasswordValidFlagViolation extends PasswordPolicyViolation {

	public PasswordValidFlagViolation() {
		super();
		setDescription("Password not accepted based on value of the user's password valid flag.");
		setStringResourceKey("pwd-valid-flag-violation");
	}

	/**
	 * Ignores its input, since no parameters need restoring.
	 */
	public static PasswordValidFlagViolation demapify(@SuppressWarnings("unused") MapifiedValues mapified) {
		return new PasswordValidFlagViolation();
	}
}
