/*
 * Carries the single flag that makes the fallback provider skip empty strings.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

public record TreatEmptyStringAsNull(boolean value) {
}
