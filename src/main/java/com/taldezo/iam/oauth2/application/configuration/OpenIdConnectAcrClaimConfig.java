package com.taldezo.iam.oauth2.application.configuration;

/**
 * Marker interface for OpenID Connect acr claim configurations.
 */
public interface OpenIdConnectAcrClaimConfig {

}
