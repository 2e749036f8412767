/*
 * Declares the contract for one configured property: its name, its value, an optional binding to a
 * configuration variable, and its direct references to other plugin configurations. setVariable
 * and unsetVariable return a PropertyConfiguration rather than void, and withNewName yields a
 * copy, so renaming does not change the original.
 */
package com.taldezo.iam.plugin.api.property;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.Collection;
import java.util.Optional;

/**
 * The configured value of one property of a plugin configuration, possibly bound to a
 * configuration variable.
 */
public interface PropertyConfiguration {

	String getName();

	/**
	 * The value: a string, a list of strings, a plugin configuration, a list or a map of them; null if none.
	 */
	Object getValue();

	boolean hasValue();

	Optional<ConfigurationVariable> getVariable();

	boolean hasVariable();

	PropertyConfiguration setVariable(ConfigurationVariable variable);

	PropertyConfiguration unsetVariable();

	/**
	 * The plugin configurations that this property refers to directly.
	 */
	Collection<PluginConfiguration> getDirectlyReferenced();

	/**
	 * Removes the references to plugin configurations from this property.
	 */
	void disconnectDirectlyReferenced();

	/**
	 * A copy of this property under another name.
	 */
	PropertyConfiguration withNewName(String newName);
}
