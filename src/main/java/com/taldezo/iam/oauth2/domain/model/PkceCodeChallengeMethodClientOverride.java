/*
 * Offers the per-client choices for the PKCE code challenge requirement: DEFAULT, or one of the
 * three PkceCodeChallengeMethod values. Each override holds the method it forces as an Optional,
 * so callers can unwrap it or fall back to the flow's setting when it is empty.
 */
package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.Optional;

@RequiredArgsConstructor
public enum PkceCodeChallengeMethodClientOverride implements EnumPropertyTranslator {
	/**
	 * Only DEFAULT holds an empty Optional. The other constants reuse the matching method's
	 * display text, so both lists read alike.
	 */
	DEFAULT("Default from Authorization Code Flow/Grant", Optional.empty()),
	PKCE_NOT_ENFORCED(PkceCodeChallengeMethod.PKCE_NOT_ENFORCED.getDisplayValue(),
			Optional.of(PkceCodeChallengeMethod.PKCE_NOT_ENFORCED)),
	S256(PkceCodeChallengeMethod.S256.getDisplayValue(), Optional.of(PkceCodeChallengeMethod.S256)),
	PLAIN_OR_S256(PkceCodeChallengeMethod.PLAIN_OR_S256.getDisplayValue(),
			Optional.of(PkceCodeChallengeMethod.PLAIN_OR_S256));

	@Getter
	private final String displayValue;

	@Getter
	private final Optional<PkceCodeChallengeMethod> pkceCodeChallengeMethod;
}
