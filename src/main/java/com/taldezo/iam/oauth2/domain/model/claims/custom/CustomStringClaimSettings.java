package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.Optional;

/**
 * Internal record containing the common settings for the custom string claim extractors
 */
public record CustomStringClaimSettings(
        String claimName,
        Optional<ClaimCondition> condition,
        String value) {


}
