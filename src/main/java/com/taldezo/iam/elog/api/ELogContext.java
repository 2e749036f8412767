/*
 * Keeps a per-thread key/value map that ELogger appends to every entry. Each thread sees its own
 * map, created empty on first use. Values remain until remove or clear, so a reused thread carries
 * them into later entries. The TreeMap keeps keys sorted, so toString prints {requestId=7,
 * sessionId=a} in key order.
 */
package com.taldezo.iam.elog.api;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The values of the current thread that every log entry carries, such as the request and session id.
 */
public class ELogContext {

	private final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(TreeMap::new);

	public void put(String key, Object value) {
		values.get().put(key, value);
	}

	public void remove(String key) {
		values.get().remove(key);
	}

	public Optional<String> getAsString(String key) {
		// A missing key or a null value yields empty; any other value is turned into text with
		// String.valueOf.
		return Optional.ofNullable(values.get().get(key)).map(String::valueOf);
	}

	public void clear() {
		values.get().clear();
	}

	@Override
	public String toString() {
		return values.get().toString();
	}
}
