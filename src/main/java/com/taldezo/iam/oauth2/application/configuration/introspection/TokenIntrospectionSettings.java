/*
 * Immutable pairing of the service that answers introspection requests with the basic-auth
 * settings that admit its callers.
 */
package com.taldezo.iam.oauth2.application.configuration.introspection;

import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionService;

import lombok.Value;

@Value
public class TokenIntrospectionSettings {

    TokenIntrospectionService tokenIntrospectionService;
    BasicAuthTokenIntrospectionAuthenticationConfig authenticationConfig;
}
