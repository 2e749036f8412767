/*
 * Immutable record holding the ID token values: lifetime, optional distributed claims, custom
 * claim configs, signer and optional acr config.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectAcrClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;

import java.util.List;
import java.util.Optional;

/**
 * No compact constructor, so components are stored as passed, with no null checks.
 */
public record OpenIdConnectIdTokenSettings(int tokenExpiresIn,
										   Optional<DistributedClaims> distributedClaims,
										   List<CustomClaimConfig> customClaimConfigs,
										   OpenIDConnectIDTokenSigner signer,
										   Optional<OpenIdConnectAcrClaimConfig> acr) {
}
