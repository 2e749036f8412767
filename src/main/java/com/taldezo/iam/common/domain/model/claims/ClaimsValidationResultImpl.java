package com.taldezo.iam.common.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidationResult;
import com.taldezo.iam.common.api.domain.model.claims.InvalidClaim;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * A result is valid exactly when its set of invalid claims is empty.
 */
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public final class ClaimsValidationResultImpl implements ClaimsValidationResult {

	private Set<InvalidClaim> invalidClaims;

	@Override
	public boolean isValid() {
		return invalidClaims.isEmpty();
	}

	/**
	 * @return a new valid claims validation result
	 */
	public static ClaimsValidationResult claimsValidResult() {
		// This returns the shared immutable empty set.
		return new ClaimsValidationResultImpl(Collections.emptySet());
	}

	/**
	 * @param invalidClaims
	 * 		non-empty set of invalid claims
	 * @return a new invalid claims validation result
	 * @throws IllegalArgumentException
	 * 		if invalidClaims is empty
	 */
	public static ClaimsValidationResult claimsInvalidResult(@Nonnull Set<InvalidClaim> invalidClaims) {
		// Validate.notEmpty rejects null with NullPointerException and empty with
		// IllegalArgumentException. An invalid result therefore always carries at least one
		// reason.
		Validate.notEmpty(invalidClaims, "invalidClaims must not be empty");
		return new ClaimsValidationResultImpl(invalidClaims);
	}

	@VisibleForTesting
	static String invalidClaimsAsString(@Nonnull ClaimsValidationResult result) {
		// Messages follow the set's iteration order. Two claims with messages "a" and "b" give "a;
		// b", and a valid result gives "".
		return result.invalidClaims()
				.stream()
				.map(InvalidClaim::getMessage)
				.collect(Collectors.joining("; "));
	}

	/**
	 * Retrieve the invalid reasons of the given {@link ClaimsValidationResult}s.
	 *
	 * @param results the claims validation results
	 * @return the invalid reason as string, empty string if claims are valid
	 */
	public static String invalidClaimsAsString(@Nonnull List<ClaimsValidationResult> results) {
		// Blank strings from valid results are dropped so that no empty separators appear. For
		// example, "a", "" and "b; c" become "a; b; c".
		return results.stream()
				.map(ClaimsValidationResultImpl::invalidClaimsAsString)
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.joining("; "));
	}

}
