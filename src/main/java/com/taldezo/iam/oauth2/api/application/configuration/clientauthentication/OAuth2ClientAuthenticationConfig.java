package com.taldezo.iam.oauth2.api.application.configuration.clientauthentication;

/**
 * Declares no methods and only serves as the type for client authentication plugins.
 */
public interface OAuth2ClientAuthenticationConfig {}
