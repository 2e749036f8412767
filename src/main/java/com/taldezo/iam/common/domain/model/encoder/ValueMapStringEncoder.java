package com.taldezo.iam.common.domain.model.encoder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;

/**
 * Uses a string transformer to encode the String values in a map. Values that are not strings are left
 * unchanged. For example, if set up with a URL encoder it will encode all strings for use in URLs, maintaining the
 * variable types other than string.
 */
@AllArgsConstructor
public final class ValueMapStringEncoder implements ValueMapEncoder {

	private final Function<String, String> stringTransformer;

	@Override
	public Map<String, Object> encodeValues(Map<String, Object> values) {
		// Collects into a new HashMap rather than using Collectors.toMap, so null values are kept
		// instead of throwing. The input map is left unchanged.
		return values.entrySet().stream()
				.collect(
						HashMap::new,
						(m, e) -> m.put(e.getKey(), sanitizeEntryValue(e.getValue())), Map::putAll
				);
	}

	/**
	 * Only String values go through the transformer. Nulls, numbers and lists are returned as they
	 * are.
	 */
	private Object sanitizeEntryValue(Object value) {
		if (value instanceof String stringValue) {
			return stringTransformer.apply(stringValue);
		}
		return value;
	}
}
