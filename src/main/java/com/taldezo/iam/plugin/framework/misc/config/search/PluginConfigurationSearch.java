/*
 * Filters plugin configurations by a search term, matched against the texts a search scope
 * selects. For each configuration, candidates gathers names, the description and comment, context
 * identifiers, property names, non-sensitive property values, and property descriptions. search
 * keeps the configuration when the term matches any of these. The plugin class is loaded once per
 * configuration and treated as null when it cannot be initialized. A null class drops the
 * class-based candidates and hides all property values.
 */
package com.taldezo.iam.plugin.framework.misc.config.search;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds the plugin configurations in which a search term occurs, in the places a scope names.
 */
public final class PluginConfigurationSearch {

	private PluginConfigurationSearch() {
	}

	/**
	 * The configurations in which the term occurs in at least one place of the scope.
	 */
	public static Set<PluginConfiguration> search(Set<PluginConfiguration> configs, SearchScope scope, String term) {
		// The term is parsed once and reused for every candidate of every configuration.
		SearchTerm searchTerm = SearchTerm.searchTerm(term);
		return configs.stream()
			.filter(pc -> candidates(pc, scope).stream().anyMatch(searchTerm::matches))
			.collect(Collectors.toSet());
	}

	private static List<String> candidates(PluginConfiguration pc, SearchScope scope) {
		List<String> candidates = new ArrayList<>();
		Class<?> pluginClass = pluginClass(pc);
		if (scope.isSearchInPluginName()) {
			candidates.add(pc.getPluginClassDisplayName());
		}
		if (scope.isSearchInTechnicalIdentifier()) {
			candidates.add(pc.getPluginClassName());
		}
		if (scope.isSearchInDisplayName()) {
			candidates.add(pc.getPluginDisplayName());
		}
		// The description comes from the Plugin annotation, so a class without that annotation
		// adds nothing here.
		if (scope.isSearchInDescription() && pluginClass != null && pluginClass.getAnnotation(Plugin.class) != null) {
			candidates.add(pluginClass.getAnnotation(Plugin.class).description());
		}
		if (scope.isSearchInComment()) {
			candidates.add(pc.getComment());
		}
		if (scope.isSearchInConfigurationContexts()) {
			pc.getUsedConfigurationContexts(scope.getConfigurationEnvironment()).stream()
				.map(ConfigurationContext::getIdentifier)
				.forEach(candidates::add);
		}
		// The properties include those inherited from the parent configuration and from the common
		// environment. A value set only there still makes this configuration match.
		List<PropertyConfiguration> properties = new PluginConfigurationPropertiesView(pc, scope.getConfigurationEnvironment())
			.inheritFromParent()
			.inheritFromCommonEnvironment()
			.getProperties()
			.getAllProperties();
		for (PropertyConfiguration property : properties) {
			if (scope.isSearchInPropertyNames()) {
				candidates.add(property.getName());
				// Both the technical name and its display name are searched, so either form finds
				// the property.
				candidates.add(PropertyDisplayNameReader.propertyDisplayName(pc, property.getName()));
			}
			// Sensitive values are excluded before the type check, so a sensitive string never
			// becomes a candidate.
			if (scope.isSearchInPropertyValues() && !isSensitive(pluginClass, property.getName())) {
				if (property instanceof SimplePropertyConfiguration simple) {
					candidates.add(simple.getValue());
				} else if (property instanceof SimpleListPropertyConfiguration list && list.getValue() != null) {
					candidates.addAll(list.getValue());
				}
			}
		}
		if (scope.isSearchInPropertyDescriptions() && pluginClass != null) {
			candidates.addAll(propertyDescriptions(pluginClass));
		}
		return candidates;
	}

	private static Class<?> pluginClass(PluginConfiguration pc) {
		try {
			return pc.getPluginClass();
		} catch (InitializeException e) {
			// A class that cannot be initialized yields null, and every class-based step treats
			// null as absent.
			return null;
		}
	}

	/**
	 * Values of sensitive properties are never searched, so a search cannot reveal them.
	 */
	private static boolean isSensitive(Class<?> pluginClass, String propertyName) {
		// Without the class the annotation cannot be checked, so the value is treated as sensitive
		// and is not searched.
		if (pluginClass == null) {
			return true;
		}
		try {
			StringProperty annotation = PluginClassCache.declaredFieldConsideringParents(pluginClass, propertyName)
				.getAnnotation(StringProperty.class);
			return annotation != null && annotation.isSensitive();
		} catch (NoSuchFieldException | InitializeException e) {
			// A property without a declared field has no annotation, so it is treated as not
			// sensitive.
			return false;
		}
	}

	private static List<String> propertyDescriptions(Class<?> pluginClass) {
		List<String> descriptions = new ArrayList<>();
		try {
			for (Field field : PluginClassCache.collectAllFields(pluginClass)) {
				PropertyProcessor<?> processor = FieldProcessors.getPropertyProcessorForField(field);
				// Fields without a property processor are not properties and are skipped.
				if (processor != null) {
					descriptions.add(processor.getDescription(field));
				}
			}
		} catch (InitializeException | PropertyAnnotationException e) {
			// a class whose properties cannot be read has no searchable descriptions
		}
		return descriptions;
	}
}
