package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;

import java.util.List;
import java.util.Optional;

/**
 * The immutable class encapsulates optional parameters for access tokens.
 */
public record OAuth2ClientAccessTokenExtension(List<String> audiences, Optional<DistributedClaims> distributedClaims,
                                               List<UserClaimExtractor<?>> userClaimExtractors) {
}
