/*
 * Holds the optional distributed claims supplied for ID tokens in the code flow and exposes them
 * through the provider interface's accessor.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;

import java.util.Optional;

public record OpenIdConnectCodeFlowIdTokenDistributedClaimProvider(Optional<DistributedClaims> distributedClaims) implements OpenIdConnectIdTokenDistributedClaimProvider {
}
