/*
 * Exposes the static resource provider config as three bindings: identifier, static value and
 * optional claim condition, all read from the same injected config.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2StaticResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OAuth2StaticResourceProviderConfig.class)
public final class OAuth2StaticResourceProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	OAuth2ResourceIdentifier provideIdentifier(final OAuth2StaticResourceProviderConfig config) {
		return new OAuth2ResourceIdentifier(config.getIdentifier());
	}

	/**
	 * Exposed under the bare String type with no qualifier; the value comes straight from the
	 * config.
	 */
	@Exposed
	@Provides
	String provideStaticValue(final OAuth2StaticResourceProviderConfig config) {
		return config.getStaticValue();
	}

	/**
	 * Forwarded unchanged, including an empty Optional.
	 */
	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(final OAuth2StaticResourceProviderConfig config) {
		return config.getCondition();
	}
}
