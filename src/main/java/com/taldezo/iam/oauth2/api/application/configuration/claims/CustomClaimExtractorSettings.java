package com.taldezo.iam.oauth2.api.application.configuration.claims;

import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;

/**
 * Settings to customize the general behavior of a {@link UserClaimExtractor}.
 */
public record CustomClaimExtractorSettings(
        OAuth2UsernameTransformer usernameTransformer,
        RoleTransformationProvider roleTransformation) {
}
