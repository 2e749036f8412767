package com.taldezo.iam.oauth2.domain.model.claims;

import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;

import java.util.List;

/**
 * User claim extractors for the access token
 *
 * @param userClaimExtractors user claim extractors used to filter the access token
 */
public record AccessTokenUserClaimExtractor(List<UserClaimExtractor<?>> userClaimExtractors) {
}
