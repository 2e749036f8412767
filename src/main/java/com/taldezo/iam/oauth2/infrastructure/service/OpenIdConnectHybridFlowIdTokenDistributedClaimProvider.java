/*
 * Holds the optional distributed claims supplied for ID tokens in the hybrid flow and exposes them
 * through the shared provider interface.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;

import java.util.Optional;

public record OpenIdConnectHybridFlowIdTokenDistributedClaimProvider(
        Optional<DistributedClaims> distributedClaims)
        implements OpenIdConnectIdTokenDistributedClaimProvider {
}
