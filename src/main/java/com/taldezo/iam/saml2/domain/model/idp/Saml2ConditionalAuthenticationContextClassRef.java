package com.taldezo.iam.saml2.domain.model.idp;

import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Conditional authentication context class ref.
 * <p>
 * If the given condition is true, it's value is used as AuthenticationContextClassRef in the response.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Saml2ConditionalAuthenticationContextClassRef {

	/**
	 * Neither field changes after construction, and instances can only be created through the
	 * static factory.
	 */
	private final FlowCondition flowCondition;
	private final Saml2AuthenticationContextClassRef authenticationContext;

	/**
	 * Create a {@link Saml2ConditionalAuthenticationContextClassRef} with given flowCondition and
	 * authenticationContext.
	 *
	 * @param flowCondition to check. The ACR is only provided when the condition is true
	 * @param authenticationContext is provided, when the condition is true
	 * @return a {@link Saml2ConditionalAuthenticationContextClassRef} instance.
	 */
	public static Saml2ConditionalAuthenticationContextClassRef conditionalAuthenticationContext(
		FlowCondition flowCondition,
		Saml2AuthenticationContextClassRef authenticationContext
	) {
		return new Saml2ConditionalAuthenticationContextClassRef(flowCondition, authenticationContext);
	}

	/**
	 * @return the authentication context if the condition is fulfilled, empty optional otherwise.
	 */
	public Optional<Saml2AuthenticationContextClassRef> provide() {
		// The condition is evaluated on each call to provide(), not once at construction. The
		// result therefore follows the flow state at the time of the call.
		return flowCondition.isFulfilled()
			? Optional.of(authenticationContext)
			: Optional.empty();
	}
}
