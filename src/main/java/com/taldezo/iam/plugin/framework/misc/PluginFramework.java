/*
 * Hands out configuration readers and writers, plain or translated, for a given config format by
 * switching on the format and delegating to one factory held in a static field. Each getter
 * obtains its result from a factory call on every invocation, and this class holds no other state.
 */
package com.taldezo.iam.plugin.framework.misc;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.application.service.TranslatedConfigReader;
import com.taldezo.iam.plugin.framework.application.service.TranslatedConfigWriter;
import com.taldezo.iam.plugin.framework.infrastructure.factory.PluginFrameworkFactory;
import com.taldezo.iam.system.config.ConfigFormat;

/**
 * This utility class provides easy access to the various functionality exposed by the Airlock IAM plugin framework.
 */
public final class PluginFramework {
	/**
	 * The private constructor throws so that this holder of static methods cannot be instantiated,
	 * not even through reflection.
	 */
	private PluginFramework() {
		throw new AssertionError();
	}

	private static final PluginFrameworkFactory FACTORY = new PluginFrameworkFactory();

	public static TranslatedConfigReader getTranslatedConfigReader(ConfigFormat format) {
		// The switch expression covers XML_FORMAT and YAML_FORMAT with no default branch, and a
		// null format throws NullPointerException from the switch itself.
		return switch (format) {
		case XML_FORMAT -> FACTORY.createTranslatedXMLConfigReader();
		case YAML_FORMAT -> FACTORY.createTranslatedYAMLConfigReader();
		};
	}

	public static ConfigReader getConfigReader(ConfigFormat format) {
		return switch (format) {
		case XML_FORMAT -> FACTORY.createXMLConfigReader();
		case YAML_FORMAT -> FACTORY.createYAMLConfigReader();
		};
	}

	public static TranslatedConfigWriter getTranslatedConfigWriter(ConfigFormat format) {
		return switch (format) {
		case XML_FORMAT -> FACTORY.createTranslatedXMLConfigWriter();
		case YAML_FORMAT -> FACTORY.createTranslatedYAMLConfigWriter();
		};
	}

	public static ConfigWriter getConfigWriter(ConfigFormat format) {
		return switch (format) {
		case XML_FORMAT -> FACTORY.createXMLConfigWriter();
		case YAML_FORMAT -> FACTORY.createYAMLConfigWriter();
		};
	}
}
