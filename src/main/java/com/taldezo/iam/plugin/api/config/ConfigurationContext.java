/*
 * Value object for a configuration context, identified by a trimmed string or, for the default
 * context, by null. The factory maps blank input and the default name to one shared default
 * instance. Equality, hashing and ordering use only the identifier, so instances built from the
 * same text are interchangeable in maps and sorted sets. The default context sorts first.
 */
package com.taldezo.iam.plugin.api.config;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A context in which a property may have its own value, chosen per request by a context extractor.
 * The default context has no identifier and is written as {@value #DEFAULT_CONTEXT_NAME}; its values
 * apply wherever a context has none of its own.
 */
public final class ConfigurationContext implements Comparable<ConfigurationContext>, Serializable {

	/**
	 * Fixed serial version, so serialized contexts stay compatible while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The written form of the default context; toString returns it and the factory maps it back,
	 * so "[DEFAULT]" round-trips to the shared instance.
	 */
	private static final String DEFAULT_CONTEXT_NAME = "[DEFAULT]";

	/**
	 * The single default instance with a null identifier; the factory always returns this for
	 * default input.
	 */
	private static final ConfigurationContext DEFAULT = new ConfigurationContext(null);

	/**
	 * Null only for the default context; otherwise trimmed and not blank, as the factory ensures.
	 */
	private final String identifier;

	/**
	 * Private, so every instance comes from the factory or DEFAULT, and the identifier rules hold.
	 */
	private ConfigurationContext(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Returns the shared default instance.
	 */
	public static ConfigurationContext defaultContext() {
		return DEFAULT;
	}

	/**
	 * A null or blank identifier, or "[DEFAULT]", gives the default context.
	 */
	public static ConfigurationContext configurationContext(String identifier) {
		// Blank covers null, empty and whitespace. Trimming before the name check means "
		// [DEFAULT] " also gives the default context.
		if (StringUtils.isBlank(identifier) || DEFAULT_CONTEXT_NAME.equals(identifier.trim())) {
			return DEFAULT;
		}
		// Trims, so " tenantA " and "tenantA" give equal contexts.
		return new ConfigurationContext(identifier.trim());
	}

	/**
	 * Null identifier is the only mark of the default context.
	 */
	public boolean isDefaultContext() {
		return identifier == null;
	}

	/**
	 * Null for the default context.
	 */
	public String getIdentifier() {
		// Returns the trimmed identifier, as stored by the factory.
		return identifier;
	}

	@Override
	public int compareTo(ConfigurationContext other) {
		// The default context sorts first.
		if (identifier == null || other.identifier == null) {
			// With exactly one null identifier, the null side counts as false and sorts first:
			// default against "a" gives Boolean.compare(false, true) = -1. Two defaults give 0.
			return Boolean.compare(identifier != null, other.identifier != null);
		}
		// Plain String order, so it is case sensitive: "B" sorts before "a".
		return identifier.compareTo(other.identifier);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares identifiers only, so a fresh instance equals another built from the same
		// trimmed text.
		return obj instanceof ConfigurationContext other && Objects.equals(identifier, other.identifier);
	}

	@Override
	public int hashCode() {
		// Consistent with equals; the default context hashes to 0 via Objects.hashCode(null).
		return Objects.hashCode(identifier);
	}

	@Override
	public String toString() {
		// The default context prints as "[DEFAULT]", the name that configurationContext maps back
		// to it.
		return identifier == null ? DEFAULT_CONTEXT_NAME : identifier;
	}
}
