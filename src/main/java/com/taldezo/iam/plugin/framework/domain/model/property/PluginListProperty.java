/*
 * Holds an ordered list of plugins along with the name, environment id, context and variable kept
 * by Property, and passes itself to a PropertyVisitor's plugin-list callback. Every constructor
 * starts from an empty list and appends any plugins it is given. Afterwards, the list grows only
 * through addPlugin, and callers read it as a copy.
 */
package com.taldezo.iam.plugin.framework.domain.model.property;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Plugin list property is an ordered list of plugins.
 */
public class PluginListProperty extends Property {

	private final List<Plugin> plugins = new ArrayList<>();

	@SuppressWarnings("java:S107") // "Methods should not have too many parameters"
	// Disabled to be consistent with generated methods
	@Builder
	public PluginListProperty(@NonNull String name,
													 @Nullable List<Plugin> innerPlugins,
													 @Nullable String envId,
													 @Nullable String context,
													 @Nullable String variable) {
		// A null envId, context or variable becomes an empty Optional, and a null innerPlugins
		// list leaves the property with no plugins.
		this(name, Optional.ofNullable(envId), Optional.ofNullable(context), Optional.ofNullable(variable));
		if (innerPlugins != null) {
			this.plugins.addAll(innerPlugins);
		}
	}

	/**
	 * Creates a property without plugins.
	 */
	public PluginListProperty(String name, Optional<String> envId, Optional<String> context, Optional<String> variable) {
		super(name, envId, context, variable);
	}

	@VisibleForTesting
	public PluginListProperty(String name, Plugin... innerPlugins) {
		this(name, Optional.empty(), Optional.empty(), Optional.empty());
		plugins.addAll(Arrays.asList(innerPlugins));
	}

	public List<Plugin> getPlugins() {
		// Returns an unmodifiable snapshot, so plugins added later through addPlugin do not appear
		// in a list already handed out.
		return List.copyOf(plugins);
	}

	@SuppressWarnings("unused")
	public void addPlugin(Plugin plugin) {
		// A null plugin makes checkNotNull throw NullPointerException before anything is appended.
		plugins.add(Preconditions.checkNotNull(plugin));
	}

	@Override
	public void accept(PropertyVisitor visitor) {
		visitor.visitPluginListProperty(this);
	}
}
