/*
 * Immutable record holding the single provideFalseIfEmpty flag as its only setting.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

public record BooleanFromMapValueProviderSettings(boolean provideFalseIfEmpty) {

}
