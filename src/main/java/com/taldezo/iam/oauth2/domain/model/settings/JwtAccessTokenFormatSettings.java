/*
 * Immutable JWT format options for access tokens: whether to include the subject claim, the
 * issuer, the audience list, optional distributed claims and custom claim configurations.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;

import java.util.List;
import java.util.Optional;

public record JwtAccessTokenFormatSettings(
        boolean includeSubjectClaim,
        String issuer,
        List<String> audience,
        Optional<DistributedClaims> distributedClaims,
        List<CustomClaimConfig> customClaims) {
}
