package com.taldezo.iam.oauth2.application.configuration.resource;

/*
 * Common type of all resource content providers of an OAuth 2.0 resource.
 */
public interface OAuth2ResourceProviderConfig {
}
