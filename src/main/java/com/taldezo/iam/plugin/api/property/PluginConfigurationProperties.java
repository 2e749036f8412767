/*
 * Holds the property configurations of one plugin configuration, keyed first by context and then
 * by property name. Both levels are LinkedHashMaps, so iteration follows first insertion.
 * setProperty is the only place entries are added, and overwriteWith merges another instance
 * through it. removeProperty drops a context whose map has become empty, so context queries only
 * see contexts that still hold properties. The read methods return new lists or sets, never the
 * inner maps.
 */
package com.taldezo.iam.plugin.api.property;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
/**
 * The properties of a plugin configuration in one environment, by context and name. The order in
 * which properties were set is kept.
 */
public final class PluginConfigurationProperties {

	/**
	 * The outer key is the context and the inner key the property name. Replacing an existing name
	 * with put keeps its original position, because LinkedHashMap insertion order ignores
	 * re-insertion.
	 */
	private final Map<ConfigurationContext, Map<String, PropertyConfiguration>> propertiesPerContext = new LinkedHashMap<>();

	/**
	 * A property together with the context it is set for.
	 */
	public static final class PropertyWithContext {
		private final PropertyConfiguration propertyConfiguration;
		private final ConfigurationContext context;

		public PropertyWithContext(PropertyConfiguration propertyConfiguration, ConfigurationContext context) {
			this.propertyConfiguration = propertyConfiguration;
			this.context = context;
		}

		public PropertyConfiguration getPropertyConfiguration() {
			return propertyConfiguration;
		}

		public ConfigurationContext getContext() {
			return context;
		}
	}

	/**
	 * Sets the property for the context, replacing a property of the same name.
	 */
	public void setProperty(PropertyConfiguration property, ConfigurationContext context) {
		Objects.requireNonNull(property, "property null");
		Objects.requireNonNull(context, "context null");
		// computeIfAbsent creates the inner map the first time a context is used. The key comes
		// from the property's own name, so setting two properties named "a" in one context keeps
		// only the second.
		propertiesPerContext.computeIfAbsent(context, c -> new LinkedHashMap<>()).put(property.getName(), property);
	}

	/**
	 * The property set for exactly this context, or null.
	 */
	public PropertyConfiguration getProperty(String name, ConfigurationContext context) {
		Map<String, PropertyConfiguration> properties = propertiesPerContext.get(context);
		// An unknown context, including null, yields null and creates no map.
		return properties == null ? null : properties.get(name);
	}

	/**
	 * Removes the property from the context and returns it; null if it was not set.
	 */
	public PropertyConfiguration removeProperty(String name, ConfigurationContext context) {
		Map<String, PropertyConfiguration> properties = propertiesPerContext.get(context);
		if (properties == null) {
			return null;
		}
		PropertyConfiguration removed = properties.remove(name);
		// Dropping the emptied inner map keeps hasContext and getAllConfigurationContexts from
		// reporting a context that has nothing left in it.
		if (properties.isEmpty()) {
			propertiesPerContext.remove(context);
		}
		return removed;
	}

	public void removeAllPropertiesInContext(ConfigurationContext context) {
		propertiesPerContext.remove(context);
	}

	public boolean hasProperties() {
		// Looks for a non-empty inner map rather than testing whether the outer map is empty, so
		// an empty inner map would not count.
		return propertiesPerContext.values().stream().anyMatch(properties -> !properties.isEmpty());
	}

	/**
	 * A copy of the properties set for exactly this context.
	 */
	public Collection<PropertyConfiguration> getContextSpecificProperties(ConfigurationContext context) {
		Map<String, PropertyConfiguration> properties = propertiesPerContext.get(context);
		// Both branches return a new mutable list, so callers can change it without affecting this
		// object.
		return properties == null ? new ArrayList<>() : new ArrayList<>(properties.values());
	}

	/**
	 * The contexts that have at least one property.
	 */
	public Set<ConfigurationContext> getAllConfigurationContexts() {
		Set<ConfigurationContext> contexts = new LinkedHashSet<>();
		propertiesPerContext.forEach((context, properties) -> {
			if (!properties.isEmpty()) {
				contexts.add(context);
			}
		});
		return contexts;
	}

	/**
	 * Whether any property is set for the context.
	 */
	public boolean hasContext(ConfigurationContext context) {
		Map<String, PropertyConfiguration> properties = propertiesPerContext.get(context);
		return properties != null && !properties.isEmpty();
	}

	/**
	 * The contexts in which the property is set.
	 */
	public Set<ConfigurationContext> getContextsForProperty(String name) {
		Set<ConfigurationContext> contexts = new LinkedHashSet<>();
		propertiesPerContext.forEach((context, properties) -> {
			// The result lists contexts in the order in which they were first used.
			if (properties.containsKey(name)) {
				contexts.add(context);
			}
		});
		return contexts;
	}

	/**
	 * The properties of all contexts.
	 */
	public Stream<PropertyConfiguration> allProperties() {
		return getAllProperties().stream();
	}

	public List<PropertyConfiguration> getAllProperties() {
		List<PropertyConfiguration> all = new ArrayList<>();
		// Flattens the maps context by context, in insertion order; a name set in two contexts
		// appears twice, once for each context.
		propertiesPerContext.values().forEach(properties -> all.addAll(properties.values()));
		return all;
	}

	public List<PropertyWithContext> getAllPropertiesWithContext() {
		List<PropertyWithContext> all = new ArrayList<>();
		propertiesPerContext.forEach((context, properties) ->
				properties.values().forEach(property -> all.add(new PropertyWithContext(property, context))));
		return all;
	}

	/**
	 * Sets every property of the other properties here, replacing those of the same name and context.
	 */
	public void overwriteWith(PluginConfigurationProperties other) {
		// Goes through setProperty, so new contexts are appended after existing ones and replaced
		// names keep their old position. Properties here that the other instance lacks stay as
		// they are.
		other.propertiesPerContext.forEach((context, properties) -> properties.values().forEach(property -> setProperty(property, context)));
	}
}
