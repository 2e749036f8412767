/*
 * Immutable record for a configuration variable, with a name and a sensitivity flag. It converts
 * to and from the string form used in config files, where a trailing ";sensitive" marks a
 * sensitive variable. Lombok's @NonNull makes a null name, or a null string passed to parse, throw
 * NullPointerException.
 */
package com.taldezo.iam.plugin.api.config;

import lombok.NonNull;

/**
 * A variable whose value replaces a property value when the configuration is activated. Sensitive
 * variables are masked wherever resolved values are shown.
 * <p>
 * In a config file the variable is written as its name, followed by {@value #SENSITIVE_SUFFIX}
 * when it is sensitive.
 */
public record ConfigurationVariable(@NonNull String name, boolean sensitive) {

	/**
	 * The marker is checked only at the end of the string, so "DB_PASS;sensitive" parses to name
	 * "DB_PASS" and sensitive true.
	 */
	private static final String SENSITIVE_SUFFIX = ";sensitive";

	public static ConfigurationVariable parse(@NonNull String formatted) {
		if (formatted.endsWith(SENSITIVE_SUFFIX)) {
			// Cuts off exactly the suffix length: for "DB_PASS;sensitive", length 17 minus 10
			// leaves "DB_PASS".
			return new ConfigurationVariable(formatted.substring(0, formatted.length() - SENSITIVE_SUFFIX.length()), true);
		}
		// Without the suffix, the whole string is the name and the variable is not sensitive.
		return new ConfigurationVariable(formatted, false);
	}

	/**
	 * Inverse of parse: a sensitive variable named "DB_PASS" formats as "DB_PASS;sensitive".
	 */
	public String format() {
		return sensitive ? name + SENSITIVE_SUFFIX : name;
	}
}
