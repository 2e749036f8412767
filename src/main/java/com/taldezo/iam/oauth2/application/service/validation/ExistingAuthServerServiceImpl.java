/*
 * Answers whether an authorization server configuration exists for a given reference name. The
 * name is first wrapped as an AuthorizationServerId and then looked up in the optional
 * configuration spec. The answer is false both when no spec was injected at all and when the spec
 * has no entry for that id.
 */
package com.taldezo.iam.oauth2.application.service.validation;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Implementation of existing authorization server service, provides method to check if an authorization server is configured.
 *
 */
public final class ExistingAuthServerServiceImpl implements ExistingAuthServerService {

    private final Optional<OAuth2AsConfigsSpec> asConfigs;

    @Inject
    public ExistingAuthServerServiceImpl(final Optional<OAuth2AsConfigsSpec> asConfigs) {
        this.asConfigs = asConfigs;
    }

    @Override
    public boolean isAuthorizationServerConfigured(final String authorizationServerId) {
        AuthorizationServerId asID = AuthorizationServerId.authorizationServerId(authorizationServerId);
        return asConfigs.flatMap(s -> s.findOAuth2AuthorizationServerConfigSpec(asID)).isPresent();
    }
}
