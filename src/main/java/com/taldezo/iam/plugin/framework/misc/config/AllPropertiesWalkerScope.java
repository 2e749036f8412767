package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.stream.Stream;

/**
 * Subtree scope that considers the properties of all configuration environments locally used by a configuration.
 */
public final class AllPropertiesWalkerScope implements SubtreeWalkerScope {

	@Override
	public Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current) {
		// Inherits from the parent but not from the common environment. A configuration referenced
		// in several environments is returned once per environment, since nothing removes
		// duplicates.
		return current.getLocallyUsedConfigurationEnvironments().stream()
				.flatMap(env -> new PluginConfigurationPropertiesView(current, env).inheritFromParent().getProperties()
						.allProperties())
				.flatMap(prop -> prop.getDirectlyReferenced().stream().map(MutablePluginConfiguration.class::cast));
	}

}
