/*
 * Violation raised when the new password equals the old one; it carries only a resource key and no
 * parameters.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

public final class PasswordSameAsOldViolation extends PasswordPolicyViolation {
	public PasswordSameAsOldViolation() {
		super();
		setStringResourceKey("new-same-as-old");
	}

	/**
	 * Ignores its input, since there are no parameters to restore.
	 */
	public static PasswordSameAsOldViolation demapify(@SuppressWarnings("unused") MapifiedValues mapified) {
		return new PasswordSameAsOldViolation();
	}
}
