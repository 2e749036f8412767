/*
 * A test plugin whose annotated public fields the plugin loader fills from a configuration entry:
 * a mandatory name, a single handler, a handler list and a handler map. load turns a configuration
 * file into a plugin dictionary and asks PluginLoader for the entry with id "gateway", returning
 * it already populated.
 */
package com.taldezo.iam.plugin.framework;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Test plugin named by the example config files in example-config/tools. */
@Plugin(description = "A gateway that passes requests to its handlers.")
public class ExampleGateway {

	/**
	 * optional = false makes loading fail when the configuration omits the name, with a message
	 * naming the property's label and the plugin.
	 */
	@StringProperty(description = "Name of the gateway.", optional = false)
	public String name;

	@PluginProperty(description = "Handler used when no other matches.", optional = true)
	public ExampleHandler fallback;

	@PluginListProperty(description = "Handlers in order.", optional = true)
	public List<ExampleHandler> handlers;

	@PluginMapProperty(description = "Handlers by path.", optional = true)
	public Map<String, ExampleHandler> routes;

	/** Reads the config file and loads its plugin "gateway" as the program does. */
	public static ExampleGateway load(Path file, ConfigFormat format) throws InitializeException {
		// Set before the dictionary is loaded, as every test in this document does before its
		// configuration is read.
		System.setProperty("iam.internal.properties.initialized", "true");
		var dictionary = PluginConfigurationDictionaryUtils.loadDictionaryFromFile(file, format, Optional::empty,
				ConfigurationEnvironment::common);
		// Looks the plugin up by the id "gateway", not by display name; the cast fails if that
		// entry names another plugin class.
		return (ExampleGateway) PluginLoader.get().loadPlugin(dictionary.getByUuid("gateway"));
	}
}
