/*
 * Stores a string-to-string map as a user-session-scoped attribute behind a read-only view. The
 * with and without methods copy the entries into a fresh map and return a new instance instead of
 * changing this one. Merging keeps the newer attribute whole. mapify and demapify convert to and
 * from MapifiedValues, and deserializeSessionAttribute is the static factory whose name matches
 * the one UserSessionScopedFlowAttribute declares for deserialization.
 */
package com.taldezo.iam.flow.shared.api.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This attribute provides a generic way to store and get simple string attributes which are managed in the user session
 * scope.
 */
public final class GenericStringsSessionAttribute implements UserSessionScopedFlowAttribute<GenericStringsSessionAttribute> {

	/**
	 * The constructor wraps the given map without copying it, so maps passed in by demapify or
	 * deserializeSessionAttribute remain shared with their caller.
	 */
	private final Map<String, String> attributes;

	private GenericStringsSessionAttribute(Map<String, String> attributes) {
		this.attributes = Collections.unmodifiableMap(attributes);
	}

	public GenericStringsSessionAttribute() {
		this(Collections.emptyMap());
	}

	@Override
	public GenericStringsSessionAttribute mergeWith(GenericStringsSessionAttribute newAttribute) {
		// Replaces rather than combines, so keys held only by the current attribute are lost:
		// merging {a=1} with {b=2} yields {b=2}.
		return newAttribute;
	}

	@Override
	public GenericStringsSessionAttribute copyAttribute() {
		// Reuses the same read-only view instead of copying the entries.
		return new GenericStringsSessionAttribute(attributes);
	}

	public Optional<String> getValue(String key) {
		return Optional.ofNullable(attributes.get(key));
	}

	public Map<String, String> getEntries() {
		return attributes;
	}

	public GenericStringsSessionAttribute withAdditionalEntry(String key, String value) {
		Map<String, String> newMap = new HashMap<>(attributes);
		// An existing key is overwritten: {a=1} with ("a", "2") gives {a=2}.
		newMap.put(key, value);
		return new GenericStringsSessionAttribute(newMap);
	}

	public GenericStringsSessionAttribute withAdditionalEntries(Map<String, String> entries) {
		Map<String, String> newMap = new HashMap<>(attributes);
		// On key clashes the values from the argument win.
		newMap.putAll(entries);
		return new GenericStringsSessionAttribute(newMap);
	}

	public GenericStringsSessionAttribute withoutEntry(String key) {
		// A key that is not present yields a new instance with the same entries.
		return new GenericStringsSessionAttribute(attributes.entrySet().stream().filter(entry -> !entry.getKey().equals(key))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
	}

	public MapifiedValues mapify() {
		return new MapifiedValues(attributes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
	}

	public static GenericStringsSessionAttribute demapify(MapifiedValues values) {
		return new GenericStringsSessionAttribute(values.asStringStringMap());
	}

	public static GenericStringsSessionAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
		return new GenericStringsSessionAttribute(rawValues);
	}

	@Override
	public String toString() {
		// Lists only the keys, so values do not appear in this text.
		return "GenericStringsSessionAttribute containing key set: " + attributes.keySet();
	}

	@java.lang.SuppressWarnings("all")
	@Override
	@SuppressFBWarnings(justification = "generated code")
	public boolean equals(final java.lang.Object o) {
		if (o == this) return true;
		if (!(o instanceof GenericStringsSessionAttribute)) return false;
		final GenericStringsSessionAttribute other = (GenericStringsSessionAttribute) o;
		final java.lang.Object this$attributes = this.attributes;
		final java.lang.Object other$attributes = other.attributes;
		if (this$attributes == null ? other$attributes != null : !this$attributes.equals(other$attributes)) return false;
		return true;
	}

	@java.lang.SuppressWarnings("all")
	@Override
	@SuppressFBWarnings(justification = "generated code")
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final java.lang.Object $attributes = this.attributes;
		// An empty map hashes to 0, so an empty attribute has hash 1*59+0 = 59.
		result = result * PRIME + ($attributes == null ? 43 : $attributes.hashCode());
		return result;
	}
}
