/*
 * AuthenticationFactor holding only a final identifier; Lombok generates the constructor, getter,
 * and value-based equals, hashCode and toString.
 */
package com.taldezo.iam.common.api.domain.model.authentication.factor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public final class SimpleAuthenticationFactor implements AuthenticationFactor {

	@Getter
	private final String identifier;

}
