/*
 * Rejects a candidate password unless, for every configured regular expression, at least one of
 * its characters matches that expression on its own. validatePassword tests each pattern against
 * each character as a one-character string. It stops at the first pattern that finds no match and
 * returns a violation; a null result means the password passed. isSuitableFor answers from a fixed
 * list of check contexts, so the check applies in login, reset and change flows alike.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordRequiredCharViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static com.google.common.collect.Lists.newArrayList;
import static java.util.Objects.requireNonNull;

@Plugin(
        displayName = "Required Characters Password Policy",
        description = "A password policy check that assures that there is at least one " +
                        "character of each defined class in a new password." +
                        "<p>This plugin can, for example, be used to assert " +
                        "that a password contains at least one letter and one digit.</p>")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class PwdPolicyRequiredCharsCheck implements PasswordPolicyCheck {

	/**
	 * Contexts for which isSuitableFor reports true. As a final field with an initializer, it
	 * takes no part in the generated constructor or builder.
	 */
	private final List<PolicyCheckContext> suitableContexts =
			newArrayList(PolicyCheckContext.LOGIN,
			             PolicyCheckContext.RESET_BY_USER,
			             PolicyCheckContext.RESET_BY_ADMIN,
			             PolicyCheckContext.MANDATORY_CHANGE,
			             PolicyCheckContext.VOLUNTARY_CHANGE);

	@RegexListProperty(optional = false,
			description = "List of regular expressions representing character classes. " +
						"<p>The provided password must contain at least one character of each class.</p>" +
						"For details about regular expression syntax, please refer to the class description " +
						"of the Java JDK class java.util.regex.Pattern of the used Java JDK.",
			matchAgainstWholeInput = false,
			minElements = 1,
			exampleElements = {"[A-Za-z]", "[0-9]", "[,;:_-]"})
	@Singular
	private List<Pattern> patterns;

	@Override
	public PasswordPolicyViolation validatePassword(final String passwordToValidate,
	                                                final String oldPassword,
	                                                final PasswordHash usedPasswordHashFunction,
	                                                final AuthUserBean userData) throws PasswordServiceException {

		requireNonNull(passwordToValidate, "passwordToValidate must not be null");

		// An empty password yields no characters, so the first pattern finds no match and a
		// violation is returned.
		final char[] pwdChars = passwordToValidate.toCharArray();

		// Example with patterns [A-Za-z] and [0-9]: "abc" satisfies the first through 'a', finds
		// no digit for the second, and returns a violation naming both patterns.
		for (final Pattern p : patterns) {
			boolean foundMatchingChar = false;

			for (final char c : pwdChars) {
				if (p.matcher(String.valueOf(c)).matches()) {
					foundMatchingChar = true;
					break;
				}
			}

			if (!foundMatchingChar) {
				// The violation carries every configured pattern string in configured order, not
				// only the one that failed.
				final List<String> patternStrings = new ArrayList<>();
                for (final Pattern pattern : patterns) {
                    patternStrings.add(pattern.pattern());
                }
                return new PasswordRequiredCharViolation(patternStrings);
			}
		}

		// Null signals that every pattern was matched by at least one character.
		return null;
	}

	@Override
	public boolean isSuitableFor(final PolicyCheckContext context) {
		return suitableContexts.contains(context);
	}
}
