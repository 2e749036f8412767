/*
 * Declares an empty type that OAuth 2.0 client registration configurations can implement.
 */
package com.taldezo.iam.oauth2.application.configuration;

public interface OAuth2ClientRegistrationConfig {
}
