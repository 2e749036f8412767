/*
 * Name and string value pair whose value is wrapped as a StringClaimValue when built. Lombok
 * derives equals and hashCode from the name and the wrapped value.
 */
package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.Claim;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A claim with a string value, e.g. "sub" or "at_hash".
 */
@EqualsAndHashCode
@ToString
public class StringClaim implements Claim<StringClaimValue> {

	private final String name;
	private final StringClaimValue value;

	public StringClaim(final String name, final String value) {
		this.name = name;
		// The raw string is passed straight to the factory, so any null handling is the factory's.
		this.value = StringClaimValue.stringClaimValue(value);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public StringClaimValue value() {
		return value;
	}
}
