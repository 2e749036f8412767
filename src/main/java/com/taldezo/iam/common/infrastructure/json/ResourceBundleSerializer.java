/*
 * Turns a flat map of dotted keys into nested maps and then into one JSON string. Each entry is
 * walked one key segment at a time, and a child map is created or reused for each segment before
 * the value is stored under the last segment. For example, "a.b"="x" and "a.c"="y" give one object
 * under "a" that holds both b and c.
 */
package com.taldezo.iam.common.infrastructure.json;

import com.taldezo.iam.base.misc.json.JsonCoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts java Maps representing a bundle into nested JSON, splitting the keys at dots.
 */
final class ResourceBundleSerializer {

	public static String serialize(Map<String, String> bundleMap) {
		Map<String, Object> jsonObject = new HashMap<>();
		bundleMap.forEach((key, value) -> computeFromBundleEntry(jsonObject, key, value));
		return JsonCoding.toJson(jsonObject);
	}

	private static void computeFromBundleEntry(Map<String, Object> json, String key, String value) {
		if (!key.contains(".")) {
			json.put(key, value);
			return;
		}
		String currentKey = firstKey(key);
		if (currentKey != null) {
			String nextKey = key.substring(currentKey.length() + 1);
			Map<String, Object> childJson = computeJsonObject(json, currentKey);
			computeFromBundleEntry(childJson, nextKey, value);
			json.put(currentKey, childJson);
		}
	}

	private static String firstKey(String fullKey) {
		String[] splittedKey = fullKey.split("\\.");
		return splittedKey.length != 0 ? splittedKey[0] : fullKey;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> computeJsonObject(Map<String, Object> parent, String key) {
		// If a plain string is already stored here (for example from a key "a" before "a.b"), it
		// is replaced by a map. A later "a" entry would replace the map in turn, so the result
		// depends on the iteration order of bundleMap.
		if (!(parent.get(key) instanceof Map)) {
			parent.put(key, new HashMap<>());
		}
		return (Map<String, Object>) parent.computeIfAbsent(key, k -> new HashMap<>());
	}

	private ResourceBundleSerializer() {
		throw new AssertionError();
	}
}
