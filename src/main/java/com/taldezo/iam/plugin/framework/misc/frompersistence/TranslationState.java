package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

/**
 * Translation state shared by the translators of one configuration translation.
 */
final class TranslationState {

	/**
	 * A linked map keeps registration order for allPlugins. Lookups depend on Plugin's equals and
	 * hashCode.
	 */
	private final Map<Plugin, MutablePluginConfiguration> pcFromPlugin = Maps.newLinkedHashMap();

	/**
	 * Registers the domain model representation of a plugin.
	 *
	 * @param plugin the config
	 * @param pc     the domain model representation
	 * @throws IllegalStateException if the plugin was already added
	 */
	public void addConfigTranslation(Plugin plugin, MutablePluginConfiguration pc) {
		// Registering the same plugin twice is rejected rather than overwritten.
		Preconditions.checkState(!pcFromPlugin.containsKey(plugin));
		pcFromPlugin.put(plugin, pc);
	}

	/**
	 * @param plugin the config
	 * @return the domain model representation, empty if none is registered
	 */
	public Optional<MutablePluginConfiguration> getPluginConfigurationFor(Plugin plugin) {
		return Optional.ofNullable(pcFromPlugin.get(plugin));
	}

	/**
	 * @param plugin the config
	 * @return <code>true</code> if a translation was registered for the plugin
	 */
	public boolean isInConfig(Plugin plugin) {
		return pcFromPlugin.containsKey(plugin);
	}

	/**
	 * @param plugin          the plugin
	 * @param newPluginConfig the new plugin config (old one may be passed to it)
	 * @throws IllegalStateException if the plugin was not added with
	 *                               {@link #addConfigTranslation} before
	 */
	public void updateTranslation(Plugin plugin, MutablePluginConfiguration newPluginConfig) {
		// This only replaces an existing entry. The plugin keeps its original position in the
		// iteration order.
		Preconditions.checkState(pcFromPlugin.containsKey(plugin));
		pcFromPlugin.put(plugin, newPluginConfig);
	}

	/**
	 * @return an unmodifiable view on all plugins with a registered translation, in insertion order.
	 */
	public Iterable<Plugin> allPlugins() {
		// This is a live, read-only view, so plugins registered later also show up in it.
		return Iterables.unmodifiableIterable(pcFromPlugin.keySet());
	}

}
