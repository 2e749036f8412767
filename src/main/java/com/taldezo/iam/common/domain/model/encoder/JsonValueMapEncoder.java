package com.taldezo.iam.common.domain.model.encoder;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Escape the string values in the key/value map using the JSON escaping. Other values are left unchanged. List objects
 * will be stringified in the JSON format.
 */
public class JsonValueMapEncoder implements ValueMapEncoder {
	@Override
	public Map<String, Object> encodeValues(Map<String, Object> values) {
		// Three-argument collect into a HashMap instead of Collectors.toMap, which throws on null
		// values. Null values pass through, and the input map is not modified.
		return values.entrySet().stream()
				.collect(
						HashMap::new,
						(m, e) -> m.put(e.getKey(), handleEntry(e.getValue())), Map::putAll
				);
	}

	private Object handleEntry(Object value) {
		if (value instanceof String stringValue) {
			return StringEscapeUtils.escapeJson(stringValue);
		}
		// Only empty lists and all-String lists become JSON text, e.g. [a, b] becomes ["a","b"].
		// Mixed lists are returned unchanged.
		if (value instanceof List<?> list && (list.isEmpty() || isStringList(list))) {
			try {
				return new ObjectMapper().writeValueAsString(list);
			} catch (JsonProcessingException e) {
				throw new FailureException("Could not serialize list to JSON", e);
			}
		}
		return value;
	}

	private static boolean isStringList(List<?> list) {
		return list.stream().allMatch(o -> o instanceof String);
	}
}
