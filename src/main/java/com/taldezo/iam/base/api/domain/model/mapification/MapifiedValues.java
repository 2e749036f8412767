/*
 * Read-only tree of string-keyed values whose leaves must be String, Long, Integer or Boolean,
 * nested through maps, lists and sets. The constructor checks the whole tree once. Readers either
 * require a key, throwing FailureException when it is missing, or treat a missing key as empty.
 * Nested maps come back wrapped as new MapifiedValues, and typed reads are unchecked casts, so a
 * wrong expected type surfaces as a ClassCastException at the caller.
 */
package com.taldezo.iam.base.api.domain.model.mapification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class MapifiedValues {

	private final Map<String, Object> values;
	
	public MapifiedValues(final Map<String, Object> values) {
		// Only the top level is wrapped unmodifiable; nested maps and lists are validated but kept
		// as passed, and "<root>" names the top level in error messages.
		this.values = Collections.unmodifiableMap(validateType("<root>", values));
	}
	
	public MapifiedValues() {
		values = Collections.emptyMap();
	}

	public boolean containsKey(final String key) {
		return values.containsKey(key);
	}

	public Map<String, Object> asMap() {
		return values;
	}

	public Map<String, String> asStringStringMap() {
		// Each value is cast to String, so any nested map, list, number or boolean makes this
		// throw ClassCastException.
		return values.entrySet().stream()
			.collect(Collectors.toMap(Map.Entry::getKey, e -> (String) e.getValue()));
	}

	public Set<String> allKeys() {
		return values.keySet();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public MapifiedValues getValues(final String key) {
		this.verifyKey(key);
		// The constructor validates the nested map again; a value that is not a map fails the
		// cast.
		return new MapifiedValues((Map<String, Object>) values.get(key));
	}

	public <T> Optional<T> demapifyOptional(final String key, final Function<MapifiedValues, T> demapifier) {
		if (values.containsKey(key)) {
			return Optional.of(demapifier.apply(getValues(key)));
		}
		return Optional.empty();
	}

	public <T> T demapifyValue(final String key, final Function<MapifiedValues, T> demapifier) {
		return demapifier.apply(getValues(key));
	}
	
	public <T> Set<T> demapifySet(final String key, final Function<MapifiedValues, T> demapifier) {
		return demapifyStream(key, demapifier).collect(Collectors.toSet());
	}
	
	public <T> List<T> demapifyList(final String key, final Function<MapifiedValues, T> demapifier) {
		return demapifyStream(key, demapifier).collect(Collectors.toList());
	}
	
	private <T> Stream<T> demapifyStream(final String key, final Function<MapifiedValues, T> demapifier) {
		if (!values.containsKey(key)) {
			// A missing key yields an empty collection rather than an error.
			return Stream.of();
		}
		// The value must be a list of maps; each map is wrapped and then demapified in list order.
		return ((List<Map<String, Object>>) values.get(key))
			.stream()
			.map(MapifiedValues::new)
			.map(demapifier);
	}
	
	public <T> Set<T> demapifySimpleSet(final String key, final Function<Object, T> demapifier) {
		return demapifySimpleStream(key, demapifier).collect(Collectors.toSet());
	}
	
	private <T> Stream<T> demapifySimpleStream(final String key, final Function<Object, T> demapifier) {
		if (!values.containsKey(key)) {
			return Stream.of();
		}
		// Elements reach the demapifier raw, so it must handle String, Long, Integer, Boolean or
		// nested collections itself.
		return ((List<Object>) values.get(key))
			.stream()
			.map(demapifier);
	}

	public <S, T> T simpleValue(final String key, final Function<S, T> typer) {
		this.verifyKey(key);
		// The cast to S is unchecked, so a mismatch only fails inside the typer.
		return typer.apply((S) values.get(key));
	}

	public <T> T get(final String key) {
		this.verifyKey(key);
		return (T) values.get(key);
	}

	public boolean getBoolean(final String key) {
		this.verifyKey(key);
		// Unboxes a Boolean; a stored string such as "true" throws ClassCastException instead of
		// being parsed.
		return (boolean) values.get(key);
	}

	public <T> List<T> getList(final String key) {
		if (!values.containsKey(key)) {
			return Collections.emptyList();
		}
		// Accepts a stored set as well as a list, since both are collections.
		final Collection<T> list = (Collection<T>) get(key);
		// Map elements are wrapped and other elements pass through unchanged, into an unmodifiable
		// list: [1L, {"a":"x"}] gives 1L and a MapifiedValues holding a.
		return list.stream()
			.map(v -> v instanceof Map ? (T) new MapifiedValues((Map<String, Object>) v) : v)
			.toList();
	}

	public <T> Set<T> getSet(final String key) {
		if (!values.containsKey(key)) {
			return Collections.emptySet();
		}
		final Collection<T> list = (Collection<T>) get(key);
		return list.stream()
			.map(v -> v instanceof Map ? (T) new MapifiedValues((Map<String, Object>) v) : v)
			.collect(Collectors.toSet());
	}

	public <T> Optional<T> getOptional(final String key) {
		if (!values.containsKey(key)) {
			return Optional.empty();
		}
		return Optional.of(get(key));
	}

	public Optional<MapifiedValues> getOptionalValues(final String key) {
		if (!values.containsKey(key)) {
			return Optional.empty();
		}
		return Optional.of(getValues(key));
	}

	public <S, T> Optional<T> transformOptional(final String key, final Function<S, T> tranformation) {
		// Unlike get, a missing key gives empty instead of throwing, because the map lookup
		// returns null.
		return Optional.ofNullable(values.get(key)).map(v -> tranformation.apply((S) v));
	}

	private void verifyKey(final String key) {
		if (!this.containsKey(key)) {
			throw new FailureException("Deserialization failed: expected key \"" + key + "\" not found.");
		}
	}

	/**
	 * Recursion passes each map entry's own key, while list and set elements keep the parent key:
	 * {"ids": [1L, 2.5]} fails on the Double with key=ids.
	 */
	private static <T> T validateType(String key, T value) {
		if (value == null) {
			throw new FailureException("Value in MapifiedValue must not be null (key=" + key + ")");
		} else if (value instanceof Map<?, ?>) {
			final Map<?, ?> map = (Map<?, ?>) value;
			if (map.keySet().stream().anyMatch(k -> ! (k instanceof String))) {
				throw new FailureException("Keys in MapifiedValue map must be Strings (key=" + key + ")");
			} else {
				map.forEach((k, v) -> validateType((String) k, v));
			}
		} else if (value instanceof List<?>) {
			((List<?>) value).forEach(v -> validateType(key, v));
		} else if (value instanceof Set<?>) {
			((Set<?>) value).forEach(v -> validateType(key, v));
			
		} else if (Stream.of(String.class, Long.class, Integer.class, Boolean.class).noneMatch(value.getClass()::equals)) {
			// Leaf classes must match exactly, so Short, Double, enums and all other objects are
			// rejected.
			throw new FailureException("Invalid type for MapifiedValue: " + value.getClass() + " (key=" + key + ")");
		}
		return value;
	}
}
