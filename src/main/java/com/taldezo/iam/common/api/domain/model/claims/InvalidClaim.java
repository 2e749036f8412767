package com.taldezo.iam.common.api.domain.model.claims;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Claims that was considered to be invalid.
 * <p>
 * The claim itself was not verified but his mapped value, that is passed in {@link ClaimsValidator#validate(java.util.Map)} claims map.
 *
 * @param claim
 *            the invalid claim
 * @param reason
 *            an optional reason. e.g caused by a provided validation error message {@link ClaimsValidator#validate(java.util.Map)}
 */
@Value
@Accessors(fluent = true)
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class InvalidClaim {

    @NonNull
    String claim;

    /**
     * Never null when built by the factories: a missing or null reason is stored as an empty
     * Optional.
     */
    Optional<String> reason;

    /**
     * Creates an invalid claim without a reason.
     *
     * @param claim
     *            the invalid claim.
     * @return Returns and invalidClaim.
     */
    public static InvalidClaim invalidClaim(@Nonnull final String claim) {
        return new InvalidClaim(claim, Optional.empty());
    }

    /**
     * Crates an invalid claim with a reason.
     *
     * @param claim
     *            the invalid claim.
     * @param reason
     *            the reason of the invalidity,
     * @return Returns an invalidClaim.
     */
    public static InvalidClaim invalidClaim(@Nonnull final String claim, final String reason) {
        // ofNullable turns a null reason into empty instead of throwing.
        return new InvalidClaim(claim, Optional.ofNullable(reason));
    }

    /**
     * Builds a message that describes the invalidity of the claim.
     *
     * @return returns a string message.
     */
    public String getMessage() {
        // Claim "email" with reason "bad format" gives "Claim 'email' is invalid. Reason: bad
        // format"; with no reason the text ends at "invalid".
        return "Claim '" + claim + "' is invalid" + reason.map(r -> ". Reason: " + r).orElse("");
    }
}
