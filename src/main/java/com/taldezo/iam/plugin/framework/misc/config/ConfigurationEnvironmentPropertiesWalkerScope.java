package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

/**
 * A walker scope which considers the properties of a given {@link com.taldezo.iam.plugin.api.config.PluginConfiguration}
 * configuration in a given {@link ConfigurationEnvironment} environment.
 */
@RequiredArgsConstructor
public final class ConfigurationEnvironmentPropertiesWalkerScope implements SubtreeWalkerScope {

	private final ConfigurationEnvironment env;

	@Override
	public Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current) {
		// Unlike AllPropertiesWalkerScope, this looks only at the given environment but also
		// inherits from the common environment.
		return new PluginConfigurationPropertiesView(current, env)
				.inheritFromParent()
				.inheritFromCommonEnvironment()
				.getProperties()
				.allProperties()
				.flatMap(prop -> prop.getDirectlyReferenced().stream().map(MutablePluginConfiguration.class::cast));
	}
}
