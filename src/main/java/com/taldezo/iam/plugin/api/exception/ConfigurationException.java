/*
 * Checked exception that ties an error text to the plugin configuration, environment and context
 * where it was found. getMessage adds a bracketed location that leaves out the common environment
 * and the default context. getShortMessage puts only the plugin before the text. Subclasses can
 * name the affected properties by overriding describeProperties.
 */
package com.taldezo.iam.plugin.api.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import org.apache.commons.lang3.StringUtils;

/**
 * A plugin configuration is wrong. It names the plugin configuration, the environment and the
 * context in which the error was found; {@link #getDescription()} is the bare error text, while
 * {@link #getMessage()} also tells where it was found.
 */
public class ConfigurationException extends InitializeException {

	/**
	 * Transient because PluginConfiguration is not declared Serializable. After deserialization it
	 * is null, and getMessage then returns only the description.
	 */
	private final transient PluginConfiguration pluginConfiguration;
	/**
	 * Serialized with the exception, as are the context and the description.
	 */
	private final ConfigurationEnvironment environment;
	private final ConfigurationContext configurationContext;
	private final String description;

	/**
	 * For errors without a cause.
	 */
	public ConfigurationException(PluginConfiguration pluginConfiguration, ConfigurationEnvironment environment,
			ConfigurationContext configurationContext, String description) {
		this(pluginConfiguration, environment, configurationContext, description, null);
	}

	/**
	 * Passes the description up as the plain message, so Throwable code that reads the message
	 * field directly sees only the text, while getMessage adds the location.
	 */
	public ConfigurationException(PluginConfiguration pluginConfiguration, ConfigurationEnvironment environment,
			ConfigurationContext configurationContext, String description, Throwable cause) {
		super(description, cause);
		this.pluginConfiguration = pluginConfiguration;
		this.environment = environment;
		this.configurationContext = configurationContext;
		this.description = description;
	}

	/**
	 * For errors tied to no plugin: the common environment and default context are used, so
	 * getMessage returns only the description.
	 */
	public ConfigurationException(String description) {
		this(null, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext(), description, null);
	}

	/**
	 * The description is the cause's message, or null when the cause is null.
	 */
	public ConfigurationException(Throwable cause) {
		this(null, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext(),
				cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * The plugin configuration in which the error was found; null if none is known.
	 */
	public PluginConfiguration getPluginConfiguration() {
		// Null for exceptions built from only a description or a cause.
		return pluginConfiguration;
	}

	public ConfigurationEnvironment getEnvironment() {
		return environment;
	}

	public ConfigurationContext getConfigurationContext() {
		return configurationContext;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getMessage() {
		// Without a plugin, no location is added.
		if (pluginConfiguration == null) {
			return description;
		}
		// Starts with the plugin, e.g. "plugin Foo \"Main\"".
		StringBuilder where = new StringBuilder(describe(pluginConfiguration));
		String properties = describeProperties();
		// Subclasses that return property names have them added right after the plugin.
		if (properties != null) {
			where.append(", ").append(properties);
		}
		// The common environment and the default context are left out, as the fallbacks that need
		// no mention.
		if (environment != null && !environment.isCommonEnvironment()) {
			where.append(", environment ").append(environment);
		}
		if (configurationContext != null && !configurationContext.isDefaultContext()) {
			where.append(", context ").append(configurationContext);
		}
		// For description "Missing value", plugin class a.b.Foo named "Main", environment "prod"
		// and context "ctx": "Missing value [plugin Foo \"Main\", environment prod, context ctx]".
		return description + " [" + where + "]";
	}

	/**
	 * The description, preceded by the plugin in which the error was found.
	 */
	public String getShortMessage() {
		// For the same case: "plugin Foo \"Main\": Missing value".
		return pluginConfiguration == null ? description : describe(pluginConfiguration) + ": " + description;
	}

	/**
	 * The properties that the error is about, for the message; null if none.
	 */
	protected String describeProperties() {
		// Returns null here, so by default no properties appear in getMessage.
		return null;
	}

	private static String describe(PluginConfiguration pc) {
		String className = pc.getPluginClassName();
		// The added leading dot makes a class name without a package still work: "Foo" becomes
		// ".Foo" and gives "Foo", while "a.b.Foo" also gives "Foo". Without a class name the word
		// is plain "plugin".
		String type = className == null ? "plugin" : "plugin " + StringUtils.substringAfterLast("." + className, ".");
		String name = pc.getPluginDisplayName();
		// A blank display name is left out; otherwise it follows in double quotes.
		return StringUtils.isBlank(name) ? type : type + " \"" + name + "\"";
	}
}
