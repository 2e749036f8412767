package com.taldezo.iam.common.domain.model.encoder;

import jakarta.inject.Inject;

import java.util.Map;

/**
 * An encoder that returns its input values unmodified.
 */
public class IdentityValueMapEncoder implements ValueMapEncoder {
	@Inject
	public IdentityValueMapEncoder() {
		// will be injected
	}

	@Override
	public Map<String, Object> encodeValues(Map<String, Object> values) {
		// Hands back the same map instance, not a copy.
		return values;
	}
}
