package com.taldezo.iam.oauth2.domain.model.claims;

import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;

import java.util.List;

/**
 * User claim extractors for the ID token
 *
 * @param userClaimExtractors user claim extractors used to filter the ID token
 */
public record IdTokenUserClaimExtractor(List<UserClaimExtractor<?>> userClaimExtractors) {
}
