package com.taldezo.iam.oauth2.domain.service.persistence;

/**
 * The lifetime of the ID token issued in the authorization code grant.
 */
public record CodeFlowOpenIdConnectIdTokenLifetime(int tokenExpiresIn) {
}
