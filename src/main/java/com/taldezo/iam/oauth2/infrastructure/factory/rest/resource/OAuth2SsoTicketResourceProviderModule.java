/*
 * Exposes the SSO ticket resource provider config as separate bindings: identifier, ticket
 * encoder, ticket lifetime, static roles and optional claim condition. Every provider reads the
 * same injected config, so the consumer sees one consistent configuration.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2SsoTicketResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

@ModuleForConfig(OAuth2SsoTicketResourceProviderConfig.class)
public final class OAuth2SsoTicketResourceProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    OAuth2ResourceIdentifier provideIdentifier(final OAuth2SsoTicketResourceProviderConfig config) {
        return new OAuth2ResourceIdentifier(config.getIdentifier());
    }

    @Exposed
    @Provides
    SecureTicketEncoder provideTicketEncoder(final OAuth2SsoTicketResourceProviderConfig config) {
        return config.getEncoder();
    }

    /**
     * The lifetime is configured in whole seconds and converted here, for example 300 becomes a
     * five-minute Duration.
     */
    @Exposed
    @Provides
    Duration provideTicketLifetime(final OAuth2SsoTicketResourceProviderConfig config) {
        return Duration.ofSeconds(config.getTicketLifetimeInSeconds());
    }

    /**
     * Bound under the generic list-of-strings type.
     */
    @Exposed
    @Provides
    List<String> provideStaticRoles(final OAuth2SsoTicketResourceProviderConfig config) {
        return config.getStaticRoles();
    }

    /**
     * An empty Optional stands for no configured condition and is forwarded unchanged.
     */
    @Exposed
    @Provides
    Optional<ClaimCondition> provideCondition(final OAuth2SsoTicketResourceProviderConfig config) {
        return config.getCondition();
    }
}
