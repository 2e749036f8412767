package com.taldezo.iam.common.domain.model.encoder;

import java.util.Map;

/**
 * An object that knows how to encode a map of key/value pairs into a series of escaped value objects.
 */
public interface ValueMapEncoder {
	/**
	 * Encode the given map of values.
	 * @param values the values to be encoded
	 * @return encoded values; the encoding is implementation-dependent
	 */
	Map<String, Object> encodeValues(Map<String, Object> values);
}
