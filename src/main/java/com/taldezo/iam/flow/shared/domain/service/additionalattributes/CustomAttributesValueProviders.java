package com.taldezo.iam.flow.shared.domain.service.additionalattributes;

import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;

/**
 * Specifies the {@link ValueMapProvider} instances that will lazily provide the custom attributes to be added to the
 * step result.
 *
 * @param successValueProvider Provides a map of key-value of the custom attributes to be added to the step result in case
 *                             the step result has no error.
 * @param failureValueProvider Provides a map of key-value of the custom attributes to be added to the step result in case
 *                             the step result has an error.
 */
public record CustomAttributesValueProviders(ValueMapProvider successValueProvider, ValueMapProvider failureValueProvider) {
}
