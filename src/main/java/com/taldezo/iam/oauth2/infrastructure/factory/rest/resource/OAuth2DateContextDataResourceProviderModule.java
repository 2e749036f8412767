/*
 * Selected for the date context data resource provider config, it splits that one config into
 * separate exposed bindings: resource identifier, context data item name, date format and optional
 * claim condition. Each provider reads from the same injected config and holds no state, so the
 * consumer receives values exactly as configured.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2DateContextDataResourceProviderConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceIdentifier;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

@ModuleForConfig(OAuth2DateContextDataResourceProviderConfig.class)
public final class OAuth2DateContextDataResourceProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	/**
	 * Wraps the configured raw identifier in the resource identifier type the provider expects.
	 */
	@Exposed
	@Provides
	OAuth2ResourceIdentifier provideIdentifier(final OAuth2DateContextDataResourceProviderConfig config) {
		return new OAuth2ResourceIdentifier(config.getIdentifier());
	}

	@Exposed
	@Provides
	DateAndTimeContextDataItemNameConfig provideDateAndTimeContextDataItemNameConfig(
			final OAuth2DateContextDataResourceProviderConfig config) {
		return config.getContextDataItem();
	}

	/**
	 * Hands on the formatter held by the config; nothing is rebuilt per injection.
	 */
	@Exposed
	@Provides
	FastDateFormat provideFastDateFormat(final OAuth2DateContextDataResourceProviderConfig config) {
		return config.getDateFormat();
	}

	/**
	 * Passed through unchanged, so an empty Optional means no condition was configured.
	 */
	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(final OAuth2DateContextDataResourceProviderConfig config) {
		return config.getCondition();
	}
}
