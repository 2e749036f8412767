/*
 * Exposes bindings for the username resource provider: identifier and optional claim condition
 * from its own config, and the username transformer from the authorization server config. Taking
 * the transformer from server-wide config means every username provider applies the same
 * transformation.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2UsernameResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OAuth2UsernameResourceProviderConfig.class)
public final class OAuth2UsernameResourceProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	OAuth2ResourceIdentifier provideIdentifier(final OAuth2UsernameResourceProviderConfig config) {
		return new OAuth2ResourceIdentifier(config.getIdentifier());
	}

	/**
	 * Comes from the authorization server config, not the provider config.
	 */
	@Exposed
	@Provides
	OAuth2UsernameTransformer provideUsernameTransformer(final OAuth2AuthorizationServerConfigSpec asConfig) {
		return asConfig.getUsernameTransformer();
	}

	/**
	 * An empty Optional is passed through when no condition is configured.
	 */
	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(final OAuth2UsernameResourceProviderConfig config) {
		return config.getCondition();
	}

}
