/*
 * Read-only view of one plugin's configuration, with values kept per environment and per context.
 * A configuration can inherit from a parent. Lookups fall back from the parent to the common
 * environment and then to the default context. Typed getters return values as plain strings,
 * string lists, nested plugin configurations, plugin lists or plugin maps, and throw
 * PropertyTypeMismatchException when the stored kind differs. Other methods tell whether, and
 * where, a property is set: in this configuration only, in an ancestor, or through an environment
 * fallback. Global plugin references and synthetic configurations provide values that the user did
 * not configure.
 */
package com.taldezo.iam.plugin.api.config;

import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * The configuration of one plugin: its class, its display name and its property values per
 * environment and context. A configuration may have a parent whose values it inherits.
 * <p>
 * Lookups of a property in an environment E and a context C fall back to the parent, then to the
 * common environment, then to the default context.
 */
public interface PluginConfiguration {

	/**
	 * The configuration's own properties of exactly this environment (no inheritance).
	 */
	PluginConfigurationProperties getEnvironmentSpecificProperties(ConfigurationEnvironment env);

	/**
	 * The fully qualified name of the plugin class, taken from the parent when not set here.
	 */
	String getPluginClassName();

	/**
	 * The loaded plugin class, typed as the caller expects it.
	 */
	<T> Class<? extends T> getPluginClass() throws InitializeException;

	/**
	 * The configuration this one inherits from; use hasParentConfiguration to find out whether
	 * there is one.
	 */
	PluginConfiguration getParentConfiguration();

	/**
	 * True when this configuration inherits from a parent.
	 */
	boolean hasParentConfiguration();

	/**
	 * Tells whether this configuration is the parent of the given one.
	 */
	boolean isParentOf(PluginConfiguration pc);

	/**
	 * The properties set on this configuration in exactly this environment and context.
	 */
	Collection<PropertyConfiguration> getDirectlyConfiguredProperties(ConfigurationEnvironment env, ConfigurationContext context);

	/**
	 * The effective property configuration (with all fallbacks), or null.
	 */
	PropertyConfiguration getPropertyConfiguration(String property, ConfigurationEnvironment env, ConfigurationContext context);

	/**
	 * Resolves the property with all fallbacks, as getPropertyConfiguration does, and returns it
	 * as one string. Throws when the property holds another kind of value.
	 */
	String getSimplePropertyConfigurationValue(String property, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyTypeMismatchException;

	/**
	 * Same resolution, for a property holding a list of strings; throws when the stored value is
	 * of another kind.
	 */
	List<String> getSimpleListPropertyConfigurationValue(String property, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyTypeMismatchException;

	/**
	 * Same resolution, for a property whose value is a nested plugin configuration.
	 */
	PluginConfiguration getPluginPropertyConfigurationValue(String property, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyTypeMismatchException;

	/**
	 * Same resolution, for a property holding a list of plugin configurations.
	 */
	List<PluginConfiguration> getPluginListPropertyConfigurationValue(String property, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException;

	/**
	 * Same resolution, for a property holding String keys mapped to plugin configurations.
	 */
	Map<String, PluginConfiguration> getPluginMapPropertyConfigurationValue(String property, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException;

	/**
	 * True when this configuration or an ancestor sets the property in exactly this environment and context.
	 */
	boolean isPropertyDefinedForEnvironmentAndContext(String property, ConfigurationEnvironment environment, ConfigurationContext context);

	/**
	 * Like {@link #isPropertyDefinedForEnvironmentAndContext} with the common environment as fallback.
	 */
	boolean isPropertyDefinedForContext(String property, ConfigurationEnvironment environment, ConfigurationContext context);

	/**
	 * True when this configuration itself (not an ancestor) sets the property in exactly this environment and context.
	 */
	boolean isPropertyDefinedLocallyInEnvironmentAndContext(String property, ConfigurationEnvironment environment,
			ConfigurationContext context);

	/**
	 * The contexts in use in the given environment. As a SortedSet ordered by
	 * ConfigurationContext.compareTo, the default context comes first and the others follow in
	 * String order.
	 */
	SortedSet<ConfigurationContext> getUsedConfigurationContexts(ConfigurationEnvironment env);

	/**
	 * The contexts this configuration itself uses in the given environment, in the same order.
	 */
	SortedSet<ConfigurationContext> getLocallyUsedConfigurationContexts(ConfigurationEnvironment env);

	/**
	 * The environments this configuration itself sets values in, with the common environment first
	 * per ConfigurationEnvironment.compareTo.
	 */
	SortedSet<ConfigurationEnvironment> getLocallyUsedConfigurationEnvironments();

	/**
	 * The name given to this configuration by the user; may be null.
	 */
	String getPluginDisplayName();

	/**
	 * The display name of the plugin class.
	 */
	String getPluginClassDisplayName();

	/**
	 * The comment stored with this configuration.
	 */
	String getComment();

	/**
	 * The class display name, followed by " - " and the configured display name if there is one.
	 */
	String getClassNameAndDisplayName();

	/**
	 * Whether the plugin class is the given class or a subtype of it.
	 *
	 * @throws ConfigurationException if the plugin class cannot be loaded
	 */
	boolean isOfPluginClass(Class<?> targetPluginClass) throws ConfigurationException;

	/**
	 * Whether the property has a (non-synthetic) value in the environment or the common environment,
	 * in exactly this context, here or in an ancestor.
	 */
	boolean isPropertyConfigured(String property, ConfigurationEnvironment env, ConfigurationContext context);

	/**
	 * A synthetic configuration was created by the framework (e.g. for a default value) and not by the user.
	 */
	boolean isSynthetic();

	/**
	 * The identifier of this configuration as a string.
	 */
	String getUuid();

	/**
	 * The plugin configured for a global plugin reference in the given environment, or its default; null if none.
	 */
	PluginConfiguration getGlobalPluginOrDefault(String reference, ConfigurationEnvironment env);

	/**
	 * Builds a configuration of the given plugin class that isSynthetic reports as framework-made,
	 * for values the user did not configure.
	 */
	PluginConfiguration createSyntheticPlugin(Class<?> pluginClass);
}
