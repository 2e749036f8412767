package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * This is an immutable boolean claim. The constructor is private, so instances come only from
 * booleanClaimValue.
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class BooleanClaimValue implements ClaimValue {

	private boolean value;

	/**
	 * Wrap the given value in a new {@link ClaimValue} instance.
	 * @param value
	 *          The value to wrap and return as new {@link ClaimValue} instance.
	 * @return new instance of {@link ClaimValue}
	 */
	public static BooleanClaimValue booleanClaimValue(final boolean value) {
		return new BooleanClaimValue(value);
	}

	@Override
	public Object toJSONSerializable() {
		// The value is autoboxed to Boolean, so a JSON writer emits true or false.
		return value;
	}

}
