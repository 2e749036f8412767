/*
 * Immutable name and boolean value pair whose value is wrapped as a BooleanClaimValue when built.
 * Lombok derives equals and hashCode from the name and the wrapped value.
 */
package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.Claim;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A claim with a boolean value.
 */
@EqualsAndHashCode
@ToString
public final class BooleanClaim implements Claim<BooleanClaimValue> {

	private final String name;
	private final BooleanClaimValue value;

	public BooleanClaim(final String name, final boolean value) {
		this.name = name;
		// The primitive is wrapped at once, so value() never needs to convert.
		this.value = BooleanClaimValue.booleanClaimValue(value);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public BooleanClaimValue value() {
		return value;
	}
}
