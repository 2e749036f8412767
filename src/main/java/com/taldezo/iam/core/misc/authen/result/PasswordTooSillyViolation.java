/*
 * Violation whose only content beyond its fixed resource key is a free-text reason parameter.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import lombok.NonNull;

public final class PasswordTooSillyViolation extends PasswordPolicyViolation {
	private static final String REASON_KEY = "reason";

	public PasswordTooSillyViolation(@NonNull String reasonText) {
		super();
		setStringResourceKey("pwd-too-silly");
		addParameter(REASON_KEY, reasonText);
	}

	public static PasswordTooSillyViolation demapify(MapifiedValues mapified) {
		return new PasswordTooSillyViolation(parameters(mapified).get(REASON_KEY));
	}
}
