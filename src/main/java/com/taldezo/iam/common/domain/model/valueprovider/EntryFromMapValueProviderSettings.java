/*
 * Immutable record holding a single String key as its only setting.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

public record EntryFromMapValueProviderSettings(String key) {

}
