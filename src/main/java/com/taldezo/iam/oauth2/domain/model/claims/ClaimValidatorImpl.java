/*
 * Validates one named claim in a claims map. A missing claim fails only when it is marked
 * mandatory. A present claim passes unless a pattern is set and the claim's string form does not
 * match it.
 */
package com.taldezo.iam.oauth2.domain.model.claims;

import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidationResult;
import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidator;
import com.taldezo.iam.common.api.domain.model.claims.InvalidClaim;
import com.taldezo.iam.common.domain.model.claims.ClaimsValidationResultImpl;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Builder;

@Builder
public final class ClaimValidatorImpl implements ClaimsValidator {

    private final String claim;
    private final boolean mandatory;
    /**
     * Null means no pattern is configured, so any present value is accepted.
     */
    private final Pattern validationPattern;

    @Override
    public ClaimsValidationResult validate(Map<String, Object> claims) {
        // A key mapped to null is handled the same as an absent key.
        Object claimValue = claims.get(claim);

        if (claimValue == null) {
            // claim not found - return valid if it is not mandatory.
            return mandatory ? claimInvalidResult("Claim declared mandatory but is missing") : ClaimsValidationResultImpl.claimsValidResult();
        }

        // otherwise, we validate the claim now.
        return Optional.ofNullable(validationPattern).
                map(pattern -> claimMatches(claimValue.toString(), pattern)).
                orElse(ClaimsValidationResultImpl.claimsValidResult()); // no validation pattern means valid now
    }

    private ClaimsValidationResult claimInvalidResult(String reason) {
        // The invalid result holds a single entry naming this claim and the given reason.
        return ClaimsValidationResultImpl.claimsInvalidResult(Set.of(InvalidClaim.invalidClaim(claim, reason)));
    }

    private ClaimsValidationResult claimMatches(String claimValue, Pattern pattern) {
        // Only the regex text is used, and the whole value must match; for example, \d+ accepts
        // "42" but rejects "42a".
        return claimValue.matches(pattern.pattern()) ? ClaimsValidationResultImpl.claimsValidResult() :
                claimInvalidResult("Claim does not match the defined validation pattern: " + validationPattern);
    }

}
