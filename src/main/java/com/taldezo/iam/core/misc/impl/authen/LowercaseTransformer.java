/*
 * Lowercases a username with a fixed German locale and wraps it in a success result. The same
 * transformation is exposed as a UserToPropagatedNameTransformer whose lambda ignores the user
 * argument.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.application.configuration.user.UserToPropagatedNameTransformerConfig;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Locale;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

@Plugin(
		description = "This plugin transforms usernames to lower case. The resulting username has all"
				+ " letters in lower case."
)
@Builder
@NoArgsConstructor
public class LowercaseTransformer extends UsernameTransformer
		implements UserToPropagatedNameTransformerConfig {

	@Override
	public UsernameTransformationResult transform(String plainUsername) {
		// Null input throws NullPointerException and empty input throws IllegalArgumentException,
		// instead of producing a failure result.
		Validate.notEmpty(plainUsername, "The username must not be null nor empty for transformations.");

		return UsernameTransformationResult.createSuccessResult(toLower(plainUsername));
	}

	private String toLower(String in) {
		// A fixed locale makes the result independent of the JVM default locale; e.g. "Müller"
		// becomes "müller".
		return in.toLowerCase(Locale.GERMAN);
	}

	@Override
	public UserToPropagatedNameTransformer getTransformerLogic() {
		// Each call goes through transform, so the same empty-name validation applies; the user
		// object is unused.
		return (username, user) -> transform(username);
	}
}
