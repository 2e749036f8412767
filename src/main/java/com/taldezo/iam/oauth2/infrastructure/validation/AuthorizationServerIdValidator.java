/*
 * Checks an authorization server ID against ExistingAuthServerService and throws
 * UnconfiguredAuthorizationServerException when that service reports it as not configured;
 * otherwise it returns with no effect.
 */
package com.taldezo.iam.oauth2.infrastructure.validation;

import com.taldezo.iam.oauth2.application.service.validation.ExistingAuthServerService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class AuthorizationServerIdValidator {
    private final Provider<ExistingAuthServerService> existingAuthServerService;

    @Inject
    public AuthorizationServerIdValidator(Provider<ExistingAuthServerService> existingAuthServerService) {
        this.existingAuthServerService = existingAuthServerService;
    }

    public void validateAuthorizationServer(String authorizationServerId) {
        // The service is resolved through the Provider on each call, so every check uses whatever
        // instance the injector supplies at that moment.
        if (!this.existingAuthServerService.get().isAuthorizationServerConfigured(authorizationServerId)) {
            throw new UnconfiguredAuthorizationServerException(authorizationServerId);
        }
    }
}
