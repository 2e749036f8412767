/*
 * Supplies optional distributed claims for ID tokens; both the code-flow and hybrid-flow records
 * implement it.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;

import java.util.Optional;

public interface OpenIdConnectIdTokenDistributedClaimProvider {
    Optional<DistributedClaims> distributedClaims();
}
