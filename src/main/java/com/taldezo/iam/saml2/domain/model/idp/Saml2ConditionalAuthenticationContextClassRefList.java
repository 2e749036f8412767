package com.taldezo.iam.saml2.domain.model.idp;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

/**
 * Class holding a {@code List<Saml2ConditionalAuthenticationContextClassRef>}
 * and optionally a {@link Saml2AuthenticationContextClassRef}
 * which is used as default authentication context, when the list is empty or all conditions are not true.
 * <p>
 * As soon, as a condition is true, the related acr value is used.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class Saml2ConditionalAuthenticationContextClassRefList {

	/**
	 * Conditions are evaluated in the order they were added to the builder, and the first
	 * fulfilled one wins. Reordering them changes which ACR is returned.
	 */
	@Singular
	@NonNull
	private final List<Saml2ConditionalAuthenticationContextClassRef> conditionalAuthenticationContexts;

	/**
	 * The builder has no default for this field. If it is never set, build() fails the null check,
	 * so callers must pass Optional.empty() explicitly when no default exists.
	 */
	@NonNull
	private final Optional<Saml2AuthenticationContextClassRef> defaultAuthenticationContext;

	/**
	 * Get the authentication context for the response.
	 * - Use the acr from the first condition that is fulfilled.
	 * - If none is fulfilled, use the default authentication context.
	 * - If no default is set either, return an empty optional.
	 * @return the authentication context for current response
	 */
	public Optional<Saml2AuthenticationContextClassRef> provide() {
		// The stream is lazy. Conditions after the first fulfilled one are not evaluated, and the
		// default is used only when none is fulfilled.
		return conditionalAuthenticationContexts.stream()
			.map(Saml2ConditionalAuthenticationContextClassRef::provide)
			.flatMap(Optional::stream)
			.findFirst()
			.or(() -> defaultAuthenticationContext);
	}
}
