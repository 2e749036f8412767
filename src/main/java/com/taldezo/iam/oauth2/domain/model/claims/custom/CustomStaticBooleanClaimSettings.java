/*
 * Holds the static boolean claim's name, its optional scope condition and its fixed value.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.Optional;

public record CustomStaticBooleanClaimSettings(String claimName, Optional<ClaimCondition> condition, boolean value) {
}
