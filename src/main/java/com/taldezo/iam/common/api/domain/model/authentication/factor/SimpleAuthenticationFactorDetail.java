/*
 * Pairs an identifier with an AuthenticationFactor; Lombok builds the two-argument constructor in
 * field order (identifier, factor), the getters, and field-based equals, hashCode and toString.
 */
package com.taldezo.iam.common.api.domain.model.authentication.factor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public final class SimpleAuthenticationFactorDetail implements AuthenticationFactorDetail {

	@Getter
	private final String identifier;

	@Getter
	private final AuthenticationFactor factor;

}
