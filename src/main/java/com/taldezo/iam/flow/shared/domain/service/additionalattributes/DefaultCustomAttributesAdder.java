/*
 * Adds custom attributes to a step result, taking the failure provider when the result carries an
 * error and the success provider otherwise, from an injected CustomAttributesValueProviders
 * record. Non-null map entries are copied into the result's additional attributes, and any
 * exception is logged at info level and swallowed.
 */
package com.taldezo.iam.flow.shared.domain.service.additionalattributes;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.step.attributes.CustomAttributesAdder;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class DefaultCustomAttributesAdder implements CustomAttributesAdder {
	private static final ELogger LOG = ELoggerFactory.getLogger(DefaultCustomAttributesAdder.class);

	/**
	 * Resolved through get() on each addCustomAttributes call rather than in the constructor.
	 */
	private final Provider<CustomAttributesValueProviders> customAttributes;

	@Inject
	public DefaultCustomAttributesAdder(Provider<CustomAttributesValueProviders> customAttributes) {
		this.customAttributes = customAttributes;
	}

	@Override
	public StepResult addCustomAttributes(StepResult stepResult) {
		if (stepResult.error().isPresent()) {
			addToAdditionalAttributes(customAttributes.get().failureValueProvider(), stepResult);
		} else {
			addToAdditionalAttributes(customAttributes.get().successValueProvider(), stepResult);
		}
		// The same instance is returned, changed in place.
		return stepResult;
	}

	private void addToAdditionalAttributes(ValueMapProvider valueMapProvider, StepResult stepResult) {
		try {
			// Entries with null values are skipped; if an exception occurs partway, entries
			// already put stay on the result.
			valueMapProvider.provideValueMap().entrySet().stream()
					.filter(e -> e.getValue() != null)
					.forEach(entry -> stepResult.additionalAttributes().putCustomAttribute(entry.getKey(), entry.getValue()));
		} catch (Exception e) {
			LOG.info("Could not add custom attributes to step result.", e);
		}
	}
}
