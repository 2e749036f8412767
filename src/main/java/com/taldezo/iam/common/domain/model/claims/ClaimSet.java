package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public final class ClaimSet implements ClaimValue {

	private final Collection<Claim<?>> claims;

	/**
	 * Instantiates a new Claim set.
	 * @param claims
	 * 		the claims of the set
	 * @return the claim set that was initialized.
	 */
	public static ClaimSet claimSet(final Collection<Claim<?>> claims) {
		// Duplicates are rejected up front so the map built in toJSONSerializable never gets
		// colliding keys.
		verifyUniqueClaims(claims);
		return new ClaimSet(claims);
	}

	/**
	 * Verify a collection of claims for duplicate claims with same claim names.
	 * @param claims the claims to verify.
	 * @return the original collection of claims in case the claims are verified as unique.
	 * @throws FailureException in case duplicate claims were found.
	 */
	public static Collection<Claim<?>> verifyUniqueClaims(Collection<Claim<?>> claims) {
		// no duplicates allowed for claim names
		Set<String> seenClaimNames = new HashSet<>();
		for (Claim<?> claim : claims) {
			// Names are compared case-sensitively, so "sub" and "Sub" can coexist. The second
			// occurrence of the same name throws.
			if (seenClaimNames.contains(claim.name())) {
				throw new FailureException(String.format("Invalid claim set: found duplicate claim \"%s\"", claim.name()));
			}
			seenClaimNames.add(claim.name());
		}
		return claims;
	}

	@Override
	public Object toJSONSerializable() {
		// Collectors.toMap throws NullPointerException if a value serializes to null, for example
		// a null string claim. The resulting map has no guaranteed key order.
		return claims.stream()
			.collect(Collectors.toMap(Claim::name, claim -> claim.value().toJSONSerializable()));
	}

}
