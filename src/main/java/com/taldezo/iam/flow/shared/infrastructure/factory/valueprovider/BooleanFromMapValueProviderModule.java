/*
 * Turns one config into the three exposed pieces a boolean-from-map value provider uses: the map
 * key to read, the provide-false-if-empty flag, and the list of value map providers built from the
 * configured value maps. Every binding comes from a provider method, so configure is empty.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.valueprovider.BooleanFromMapValueProviderSettings;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.BooleanFromMapValueProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.ValueMapProviderList;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Bindings to instantiate a BooleanFromMapValueProvider.
 *
 */
@ModuleForConfig(BooleanFromMapValueProviderConfig.class)
public final class BooleanFromMapValueProviderModule extends PrivateModule {

	@Provides
	@Exposed
	EntryFromMapValueProviderSettings provideEntryFromMapValueProviderSettings(BooleanFromMapValueProviderConfig config) {
		// Only the key goes into the generic entry-from-map settings. The boolean-specific flag is
		// kept in a separate settings object.
		return new EntryFromMapValueProviderSettings(config.getKey());
	}

	@Provides
	@Exposed
	BooleanFromMapValueProviderSettings provideBooleanFromMapValueProviderAdditionalSettings(
			BooleanFromMapValueProviderConfig config) {

		// Copies hasProvideFalseIfEmpty from the config without change. It is exposed as its own
		// type alongside the generic entry settings.
		return new BooleanFromMapValueProviderSettings(config.hasProvideFalseIfEmpty());
	}

	@Provides
	@Exposed
	ValueMapProviderList provideValueMapProviderList(BooleanFromMapValueProviderConfig config,
			PluginConfigToLogic pluginConfigToLogic) {

		// Delegates list building to ValueMapProviderListFactory, handing it the configured value
		// maps together with the PluginConfigToLogic converter.
		return ValueMapProviderListFactory.valueMapProviderList(config.getValueMaps(), pluginConfigToLogic);
	}

	@Override
	protected void configure() {
	}
}
