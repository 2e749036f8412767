/*
 * Flow condition that holds only when the current authorization request is an OpenID Connect
 * request whose prompt list is exactly NONE. It is false for an absent request and for a plain
 * OAuth2 request.
 */
package com.taldezo.iam.oauth2.domain.model.authorization;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.oauth2.application.configuration.authorization.OpenIdConnectPromptNoneConditionConfig;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

/**
 * Evaluates to {@code true} iff <code>request.prompt={@link PromptValue#NONE}</code>.
 */
@LogicForConfig(OpenIdConnectPromptNoneConditionConfig.class)
public final class OpenIdConnectPromptNoneCondition implements FlowCondition {

    /**
     * Read on every check through the Provider, so each evaluation sees the request attributes
     * available at that moment.
     */
    private final Provider<Optional<OAuth2OidcAuthorizationRequestAttributes>> request;

    @Inject
    public OpenIdConnectPromptNoneCondition(Provider<Optional<OAuth2OidcAuthorizationRequestAttributes>> request) {
        this.request = request;
    }

    @Override
    public boolean isFulfilled() {
        // Only the OpenID Connect subtype carries prompt values; any other request attributes fall
        // to the false branch.
        if (request.get().isPresent() && request.get().get() instanceof OpenIdConnectAuthenticationRequestAttributes openIdConnectAttributes) {
            List<PromptValue> prompts = openIdConnectAttributes.prompt();
            // The size check rejects NONE combined with any other prompt, and an empty list is
            // rejected as well.
            return prompts.size() == 1 && prompts.contains(PromptValue.NONE);
        } else {
            // not an OIDC flow
            return false;
        }
    }

    @Override
    public String displayName() {
        return "OpenID Connect prompt=none";
    }

}
