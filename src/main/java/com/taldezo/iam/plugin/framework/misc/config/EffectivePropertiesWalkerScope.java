/*
 * Yields the configurations directly referenced by the effective properties of a configuration in
 * one environment and context. Properties are resolved with inheritance from the parent and from
 * the common environment. The given context's properties are all taken, and the default context
 * adds only names the given context lacks, so a context-specific value shadows the default one.
 * Optionally, a property is kept only if the plugin class has a field of the same name.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Walker scope which only considers properties whose value resolve to the effective value in the
 * given {@link ConfigurationEnvironment} env and {@link ConfigurationContext} context. Properties of the given
 * context take precedence over those of the default context. Optionally, properties without a matching field
 * in the plugin class are skipped.
 */
public final class EffectivePropertiesWalkerScope implements SubtreeWalkerScope {

	private final ConfigurationEnvironment env;
	private final ConfigurationContext ctx;
	private final boolean excludeInexistentProperties;

	public EffectivePropertiesWalkerScope(ConfigurationEnvironment env, ConfigurationContext ctx) {
		this.env = env;
		this.ctx = ctx;
		// The two-argument constructor turns field filtering on.
		this.excludeInexistentProperties = true;
	}

	public EffectivePropertiesWalkerScope(ConfigurationEnvironment env, ConfigurationContext ctx, boolean excludeInexistentProperties) {
		this.env = env;
		this.ctx = ctx;
		this.excludeInexistentProperties = excludeInexistentProperties;
	}

	@Override
	public Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current) {
		PluginConfigurationProperties properties = new PluginConfigurationPropertiesView(current, env)
			.inheritFromParent()
			.inheritFromCommonEnvironment()
			.getProperties();

		Set<String> contextSpecificPropertyNames = propertiesForContext(properties, ctx)
			.map(PropertyConfiguration::getName)
			.collect(Collectors.toSet());
		// For example, if ctx defines "timeout" and "store" and the default context defines
		// "store" and "cache", the result holds timeout and store from ctx plus cache from the
		// default context.
		Stream<PropertyConfiguration> defaultContextProperties = propertiesForContext(properties, ConfigurationContext.defaultContext())
			.filter(propertyConfiguration -> !contextSpecificPropertyNames.contains(propertyConfiguration.getName()));

		// The properties for ctx are streamed again because the first stream was consumed while
		// collecting names, and a stream can be traversed only once.
		return	Stream.concat(
				propertiesForContext(properties, ctx),
				defaultContextProperties)
			.filter(includeProperty(current))
			.flatMap(prop -> prop.getDirectlyReferenced().stream().map(MutablePluginConfiguration.class::cast));
	}

	private static Stream<PropertyConfiguration> propertiesForContext(PluginConfigurationProperties properties, ConfigurationContext ctx) {
		return properties.getContextSpecificProperties(ctx).stream();
	}

	private Predicate<PropertyConfiguration> includeProperty(MutablePluginConfiguration current) {
		if (excludeInexistentProperties) {
			// The field list is collected again for each property tested, and names must match
			// exactly.
			return prop -> getFieldNames(current).anyMatch(f -> f.equals(prop.getName()));
		} else {
			return prop -> true;
		}
	}

	private static Stream<String> getFieldNames(MutablePluginConfiguration current) {
		try {
			return PluginClassCache.collectAllFields(current.getPluginClass()).stream().map(Field::getName);
		} catch (InitializeException e) {
			return Stream.empty();
		}
	}

}
