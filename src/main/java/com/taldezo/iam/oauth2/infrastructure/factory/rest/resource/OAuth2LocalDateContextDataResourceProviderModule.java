/*
 * Exposes the parts of the local date context data resource provider config as individual
 * bindings: identifier, date context data item name, java.time formatter and optional claim
 * condition. All four providers read the same injected config and keep no state of their own, so
 * this module only reshapes configuration for whatever consumes these bindings.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.application.configuration.contextdata.DateContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2LocalDateContextDataResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

@ModuleForConfig(OAuth2LocalDateContextDataResourceProviderConfig.class)
public final class OAuth2LocalDateContextDataResourceProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	/**
	 * Converts the configured identifier string into the typed resource identifier.
	 */
	@Exposed
	@Provides
	OAuth2ResourceIdentifier provideIdentifier(final OAuth2LocalDateContextDataResourceProviderConfig config) {
		return new OAuth2ResourceIdentifier(config.getIdentifier());
	}

	@Exposed
	@Provides
	DateContextDataItemNameConfig provideDateContextDataItemNameConfig(
			final OAuth2LocalDateContextDataResourceProviderConfig config) {
		return config.getContextDataItem();
	}

	/**
	 * A java.time formatter, unlike the date module, which binds a commons-lang FastDateFormat.
	 */
	@Exposed
	@Provides
	DateTimeFormatter provideDateTimeFormatter(final OAuth2LocalDateContextDataResourceProviderConfig config) {
		return config.getDateFormatter();
	}

	/**
	 * An empty Optional is forwarded as is when no condition is set.
	 */
	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(final OAuth2LocalDateContextDataResourceProviderConfig config) {
		return config.getCondition();
	}

}
