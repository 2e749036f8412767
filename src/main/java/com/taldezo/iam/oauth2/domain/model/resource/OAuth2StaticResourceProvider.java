/*
 * Returns the configured static string as the only entry of a resource result, keyed by the
 * resource identifier's id. If a claim condition is configured and the given scopes do not satisfy
 * it, the result is empty instead. The user and the client id play no part in the result.
 */
package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2StaticResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

/**
 * Adds a static resource to the result.
 */
@LogicForConfig(OAuth2StaticResourceProviderConfig.class)
public final class OAuth2StaticResourceProvider implements OAuth2ResourceProvider {

    /** The resource identifier. */
    private final Provider<OAuth2ResourceIdentifier> identifier;

    /** The static resource value. */
    private final Provider<String> value;

    /** Condition. */
    private final Provider<Optional<ClaimCondition>> condition;

    /**
     * DI Constructor.
     *
     * @param identifier The resource identifier
     * @param value The static resource value
     * @param condition The claim condition
     */
    @Inject
    public OAuth2StaticResourceProvider(
        Provider<OAuth2ResourceIdentifier> identifier,
        Provider<String> value,
        Provider<Optional<ClaimCondition>> condition
    ) {
        // Only the Providers are stored, so the identifier, value and condition are read fresh
        // each time a result is built.
        this.identifier = identifier;
        this.value = value;
        this.condition = condition;
    }

    @Override
    public Optional<OAuth2ResourceResult> getResourceResult(
        PersistentUser user,
        Set<OAuth2Scope> givenScopes,
        OAuth2ClientId clientId
    ) {
        // An absent condition means the entry is always added; a present one is checked against
        // the given scopes only.
        if (condition.get().isPresent() && !condition.get().orElseThrow().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
        // Each call builds a new OAuth2ResourceResult, so changes a caller makes to one result do
        // not show up in later calls.
        return Optional.of(
            OAuth2ResourceResult
                .resourceResult()
                .add(identifier.get(), value.get())
        );
    }
}
