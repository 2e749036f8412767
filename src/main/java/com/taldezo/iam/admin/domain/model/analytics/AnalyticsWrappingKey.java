/*
 * Wraps a public key; getKey returns the same value as key().
 */
package com.taldezo.iam.admin.domain.model.analytics;

import java.security.PublicKey;

public record AnalyticsWrappingKey(PublicKey key) {
	public PublicKey getKey() {
		return key;
	}
}
