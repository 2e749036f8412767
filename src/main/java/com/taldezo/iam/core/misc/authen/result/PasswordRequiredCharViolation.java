/*
 * Builds a policy violation for a password that lacks required characters, keeping the required
 * patterns as a set parameter so the violation can be shown and rebuilt from mapified values.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.google.common.collect.Sets;

import java.util.Set;

public final class PasswordRequiredCharViolation extends PasswordPolicyViolation {
	private static final String REQUIRED_CHARS_KEY = "requiredChars";

	public PasswordRequiredCharViolation(Set<String> requiredCharPatterns) {
		super();
		setDescription("Password does not contain the required characters. Required character patterns are: " + requiredCharPatterns);
		setStringResourceKey("pwd-char-required");
		addParameter(REQUIRED_CHARS_KEY, requiredCharPatterns);
	}

	/**
	 * Copies the patterns into a new HashSet, so duplicates collapse and order is lost: "[A-Z]",
	 * "[A-Z]", "[0-9]" becomes a two-element set.
	 */
	public PasswordRequiredCharViolation(Iterable<String> requiredCharPatterns) {
		this(Sets.newHashSet(requiredCharPatterns));
	}

	public static PasswordRequiredCharViolation demapify(MapifiedValues mapified) {
		return new PasswordRequiredCharViolation(parameters(mapified).getSet(REQUIRED_CHARS_KEY));
	}
}
