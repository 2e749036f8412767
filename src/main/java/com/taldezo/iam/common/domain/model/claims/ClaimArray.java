package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Value;

@Value
public class ClaimArray implements ClaimValue {

	/**
	 * Lombok throws NullPointerException for a null collection. Null elements are not checked.
	 */
	@NonNull
	Collection<? extends ClaimValue> claimValues;

	/**
	 * Wrap the given collection of {@link ClaimValue}s in a new {@link ClaimValue} instance.
	 *
	 * @param claimValues
	 * 		The {@link ClaimValue}s to wrap.
	 * @return new instance of {@link ClaimValue}
	 */
	public static ClaimArray claimArray(final Collection<? extends ClaimValue> claimValues) {
		return new ClaimArray(claimValues);
	}

	@Override
	public Object toJSONSerializable() {
		// Each element is serialized recursively, in the collection's iteration order. An empty
		// collection yields an empty list.
		return claimValues.stream()
			.map(ClaimValue::toJSONSerializable)
			.collect(Collectors.toList());
	}

}
