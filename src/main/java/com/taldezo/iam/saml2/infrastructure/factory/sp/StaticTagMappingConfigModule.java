/*
 * Turns the static value-to-tag config into an exposed map from each configured value to a tag
 * created by the TagFactory.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagFactory;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.application.configuration.tag.StaticTagMappingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Instant;
import java.util.Map;
import java.util.stream.Collectors;

@ModuleForConfig(StaticTagMappingConfig.class)
public final class StaticTagMappingConfigModule extends PrivateModule {

	@Override
	protected void configure() {
		// nothing to do
	}

	@SuppressWarnings("TypeMayBeWeakened")
	@Exposed
	@Provides
	Map<String, Tag> provideValueToTagMapping(StaticTagMappingConfig config, TagFactory tagFactory) {
		// Tags are created each time this unscoped provider runs, each with its own Instant.now().
		// Keys come from an existing map, so there are no duplicate keys. However,
		// Collectors.toMap throws if initTag returns null.
		return config.getValueToTagMappings().entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						e -> tagFactory.initTag(e.getValue(), Instant.now())
				));
	}
}
