package com.taldezo.iam.plugin.framework.domain.model.property;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Represents a configuration property that contains a plugin instance.
 */
public class PluginProperty extends Property {

	private Plugin plugin;

	@SuppressWarnings("java:S107") // "Methods should not have too many parameters"
	// Disabled to be consistent with generated methods
	@Builder
	public PluginProperty(@NonNull String name,
										 @Nullable Plugin plugin,
										 @Nullable String envId,
										 @Nullable String context,
										 @Nullable String variable) {
		super(name, Optional.ofNullable(envId), Optional.ofNullable(context), Optional.ofNullable(variable));
		// A null plugin is allowed and makes getValue report empty.
		this.plugin = plugin;
	}

	/**
	 * Creates a property without a plugin.
	 */
	public PluginProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
		super(name, envid, context, variable);
	}

	@VisibleForTesting
	public PluginProperty(String name, Plugin innerPlugin) {
		this(name, Optional.empty(), Optional.empty(), Optional.empty());
		// Assigned only after delegating, because the this(...) call must come first.
		plugin = innerPlugin;
	}

	public Optional<Plugin> getValue() {
		return Optional.ofNullable(plugin);
	}

	/**
	 * Passing null clears the plugin.
	 */
	public void setPlugin(@Nullable Plugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void accept(PropertyVisitor visitor) {
		visitor.visitPluginProperty(this);
	}
}
