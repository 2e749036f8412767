package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * This is an immutable string claim built only through stringClaimValue. A null value is accepted.
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class StringClaimValue implements ClaimValue {

	private String value;

	/**
	 * Wrap the given string in a new {@link ClaimValue} instance.
	 * @param value
	 *          The value to wrap and return as new {@link ClaimValue} instance.
	 * @return new instance of {@link ClaimValue}
	 */
	public static StringClaimValue stringClaimValue(final String value) {
		return new StringClaimValue(value);
	}

	@Override
	public Object toJSONSerializable() {
		// A null value serializes as null.
		return value;
	}

}
