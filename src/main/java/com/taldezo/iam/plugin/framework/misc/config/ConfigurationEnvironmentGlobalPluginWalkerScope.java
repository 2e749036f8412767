package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.util.GlobalConfigUtils;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

/**
 * Walker scope that when for a given config and environment returns the set of all the global plugin configurations to which the given plugin configuration refers to via global references.
 * Can be used to walk the reference graph of a given plugin configuration.
 */
@RequiredArgsConstructor
public final class ConfigurationEnvironmentGlobalPluginWalkerScope implements SubtreeWalkerScope {

	private final ConfigurationEnvironment env;

	@Override
	public Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current) {
		// If the plugin class cannot be loaded, this returns no successors instead of aborting the
		// whole walk.
		try {
			Class<?> pluginClass = current.getPluginClass();
			// A reference with neither a global plugin in env nor a default resolves to null and
			// is dropped.
			return GlobalConfigUtils.getGlobalReferencesForPlugin(pluginClass).stream()
					.map(globalReferenceId -> current.getGlobalPluginOrDefault(globalReferenceId, env))
					.filter(Objects::nonNull)
					.map(MutablePluginConfiguration.class::cast);
		} catch (InitializeException e) {
			return Stream.empty();
		}
	}

}
