package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.oauth2.domain.model.Issuer;

/**
 * Context parameters for ID token generation.
 */
public record OpenIdConnectSignedIdTokenFactorySettings(Issuer claimIssuer) {
}
