/*
 * Per-client ID token additions: optional distributed claims and a list of custom claim
 * extractors.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;

import java.util.List;
import java.util.Optional;

public record OAuth2ClientIdTokenExtension(Optional<DistributedClaims> idTokenDistributedClaims,
                                           List<UserClaimExtractor<?>> customClaims) {
}
