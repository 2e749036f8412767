/*
 * Value object for a configuration environment, identified by a trimmed string or, for the common
 * environment, by null. The factory maps blank input to one shared common instance. Equality,
 * hashing and ordering use only the identifier, and the common environment sorts first.
 * getIdentifier wraps the null identifier in an Optional, unlike ConfigurationContext, which
 * returns null.
 */
package com.taldezo.iam.plugin.api.config;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * An environment in which a property may have its own value (for example "test" or "prod"). The
 * common environment has no identifier; its values apply wherever an environment has none of its own.
 */
public final class ConfigurationEnvironment implements Comparable<ConfigurationEnvironment>, Serializable {

	/**
	 * Fixed serial version, so serialized environments stay compatible while the fields do not
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The single common instance with a null identifier, returned for every blank input.
	 */
	private static final ConfigurationEnvironment COMMON = new ConfigurationEnvironment(null);

	/**
	 * Null only for the common environment; otherwise trimmed and not blank.
	 */
	private final String identifier;

	/**
	 * Private, so instances come only from the factory or COMMON.
	 */
	private ConfigurationEnvironment(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Returns the shared common instance.
	 */
	public static ConfigurationEnvironment common() {
		return COMMON;
	}

	/**
	 * A blank or null identifier gives the common environment.
	 */
	public static ConfigurationEnvironment configurationEnvironment(String identifier) {
		// Blank covers null, empty and whitespace; other input is trimmed, so " prod " and "prod"
		// are equal.
		return StringUtils.isBlank(identifier) ? COMMON : new ConfigurationEnvironment(identifier.trim());
	}

	/**
	 * Null identifier is the only mark of the common environment.
	 */
	public boolean isCommonEnvironment() {
		return identifier == null;
	}

	/**
	 * Empty for the common environment.
	 */
	public Optional<String> getIdentifier() {
		// Optional.ofNullable turns the common environment's null into an empty Optional.
		return Optional.ofNullable(identifier);
	}

	/**
	 * The environment as written in log messages.
	 */
	public String toLogString() {
		// Delegates to toString, so log output and toString always agree.
		return toString();
	}

	@Override
	public int compareTo(ConfigurationEnvironment other) {
		// The common environment sorts first.
		if (identifier == null || other.identifier == null) {
			// The null side counts as false and sorts first: common against "prod" gives
			// Boolean.compare(false, true) = -1. Two common environments give 0.
			return Boolean.compare(identifier != null, other.identifier != null);
		}
		// Plain String order, case sensitive.
		return identifier.compareTo(other.identifier);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares identifiers only, so equal trimmed text gives equal environments.
		return obj instanceof ConfigurationEnvironment other && Objects.equals(identifier, other.identifier);
	}

	@Override
	public int hashCode() {
		// Consistent with equals; the common environment hashes to 0.
		return Objects.hashCode(identifier);
	}

	@Override
	public String toString() {
		// The common environment prints as "[COMMON]"; others print their identifier.
		return identifier == null ? "[COMMON]" : identifier;
	}
}
