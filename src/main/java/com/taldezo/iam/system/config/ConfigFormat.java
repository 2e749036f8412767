/*
 * Names the two configuration file formats and resolves one either from a file path's extension or
 * from an exact identifier string such as "yaml".
 */
package com.taldezo.iam.system.config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

/**
 * Enum of the possible configuration file formats.
 */
public enum ConfigFormat {
	XML_FORMAT("xml"),
	YAML_FORMAT("yaml");

	private final String identifier;

	/**
	 * Determines the format of the config from the extension of the given path.
	 */
	public static Optional<ConfigFormat> formatFromPath(Path configPath) {
		// Matching is a case-sensitive suffix test on the whole path string, so "config.YAML" or a
		// path with no extension yields empty.
		String stringPath = configPath.toString();
		if (stringPath.endsWith(".xml")) {
			return Optional.of(ConfigFormat.XML_FORMAT);
		} else if (stringPath.endsWith(".yaml") || stringPath.endsWith(".yml")) {
			return Optional.of(ConfigFormat.YAML_FORMAT);
		}
		return Optional.empty();
	}

	/**
	 * Compares against identifiers, not enum names, so "yml" or "YAML" throw IllegalStateException
	 * even though formatFromPath accepts .yml files.
	 */
	public static ConfigFormat parseConfigFormat(String format) {
		if (format == null) {
			throw new IllegalStateException("Plugin config format type not specified.");
		}

		return Arrays
				.stream(values())
				.filter(env -> env.getIdentifier().equals(format))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Invalid format type provided: " + format));
	}

	@SuppressFBWarnings(justification = "generated code")
	ConfigFormat(final String identifier) {
		this.identifier = identifier;
	}

	@SuppressFBWarnings(justification = "generated code")
	public String getIdentifier() {
		return identifier;
	}
}
