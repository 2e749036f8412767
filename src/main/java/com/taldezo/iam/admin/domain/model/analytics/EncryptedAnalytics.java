/*
 * Pairs two strings, the data and the wrapped key, as one value.
 */
package com.taldezo.iam.admin.domain.model.analytics;

public record EncryptedAnalytics(String data, String wrappedKey) {
}
