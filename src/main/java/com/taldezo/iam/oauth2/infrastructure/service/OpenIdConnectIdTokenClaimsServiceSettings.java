/*
 * Carries the single switch that tells the ID token claims service to read persisted session
 * claims instead of evaluating them.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

public record OpenIdConnectIdTokenClaimsServiceSettings(boolean isUsePersistedClaims) {
}
