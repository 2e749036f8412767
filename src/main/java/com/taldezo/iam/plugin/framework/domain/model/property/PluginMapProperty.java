package com.taldezo.iam.plugin.framework.domain.model.property;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;

import lombok.Builder;
import lombok.NonNull;

/**
 * Plugin map property is a sequenced map of plugins indexed by String.
 */
public class PluginMapProperty extends Property {

	private final Map<String, Plugin> plugins = new LinkedHashMap<>(); // retain order

	@SuppressWarnings("java:S107") // "Methods should not have too many parameters"
	// Disabled to be consistent with generated methods
	@Builder
	public PluginMapProperty(@NonNull String name,
													 @Nullable Map<String, Plugin> plugins,
													 @Nullable String envId,
													 @Nullable String context,
													 @Nullable String variable) {
		super(name, Optional.ofNullable(envId), Optional.ofNullable(context), Optional.ofNullable(variable));
		if (plugins != null) {
			// Entries are copied in the source map's iteration order. A null plugins map leaves
			// the property empty.
			this.plugins.putAll(plugins);
		}
	}

	/**
	 * Creates a property without plugins.
	 */
	public PluginMapProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
		super(name, envid, context, variable);
	}

	@VisibleForTesting
	public PluginMapProperty(String name) {
		this(name, Optional.empty(), Optional.empty(), Optional.empty());
	}

	public SequencedMap<String, Plugin> getPluginMap() {
		// Returns a fresh modifiable copy in insertion order. Changing it does not affect this
		// property.
		return new LinkedHashMap<>(plugins);
	}

	@SuppressWarnings("unused")
	public void putPlugin(String key, Plugin plugin) {
		// Putting an existing key replaces its plugin but keeps the key's original position in the
		// order.
		plugins.put(key, plugin);
	}

	@Override
	public void accept(PropertyVisitor visitor) {
		visitor.visitPluginMapProperty(this);
	}
}
