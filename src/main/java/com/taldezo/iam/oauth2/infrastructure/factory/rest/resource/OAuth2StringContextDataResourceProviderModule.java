/*
 * Splits the string context data resource provider config into exposed bindings for the
 * identifier, the name of the context data item to read and an optional claim condition. Each
 * provider only reads from the single injected config.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2StringContextDataResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OAuth2StringContextDataResourceProviderConfig.class)
public final class OAuth2StringContextDataResourceProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	/**
	 * Wraps the configured identifier text in the typed resource identifier.
	 */
	@Exposed
	@Provides
	OAuth2ResourceIdentifier provideIdentifier(final OAuth2StringContextDataResourceProviderConfig config) {
		return new OAuth2ResourceIdentifier(config.getIdentifier());
	}

	/**
	 * Supplies the item name config naming which string context data entry to read.
	 */
	@Exposed
	@Provides
	StringContextDataItemNameConfig provideStringContextDataItemNameConfig(
			final OAuth2StringContextDataResourceProviderConfig config) {
		return config.getContextDataItem();
	}

	/**
	 * An empty Optional means no condition applies.
	 */
	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(final OAuth2StringContextDataResourceProviderConfig config) {
		return config.getCondition();
	}

}
