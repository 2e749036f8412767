/*
 * Holds the hybrid flow ID token lifetime in seconds.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

public record HybridFlowOpenIdConnectIdTokenLifetime(int tokenExpiresIn) {
}
