/*
 * Guice private module, chosen through its config class, that turns the configured value-to-tag
 * entries into one exposed map from string value to Tag. Nothing else is bound, so configure stays
 * empty.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.tag;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.application.configuration.tag.StaticTagMappingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Bindings to provide a static value-to-tag mapping.
 *
 */
@ModuleForConfig(StaticTagMappingConfig.class)
public final class StaticTagMappingModule extends PrivateModule {

	@Provides
	@Exposed
	Map<String, Tag> provideTagMapping(StaticTagMappingConfig taggingConfig, PluginConfigToLogic cfgToLogic) {

		// Each entry's config value goes through PluginConfigToLogic and is cast to Tag. A value
		// whose logic is not a Tag throws ClassCastException when the map is built. Keys come from
		// a map's entry set, so toMap never meets a duplicate.
		return taggingConfig.getValueToTagMappings().entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> (Tag) cfgToLogic.getLogic(entry.getValue())));
	}

	@Override
	protected void configure() {
	}
}
