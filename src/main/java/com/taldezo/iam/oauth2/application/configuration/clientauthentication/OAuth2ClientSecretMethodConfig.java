package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

/**
 * Common type of the configurations that tell where a request carries the client ID and the
 * client secret.
 */
public interface OAuth2ClientSecretMethodConfig {
    //marker interface
}
