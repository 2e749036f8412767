/*
 * Validates a map of token attributes by passing each key and value to the attribute mapping and
 * merging the results into one.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;

import java.util.Map;

/**
 * Validates each attribute against the configured attribute mapping.
 */
public final class GenericTokenReadOnlyAttributeValidator implements Validator<Map<String, Object>> {

	private final GenericTokenAttributeMapping attributeMapping;

	public GenericTokenReadOnlyAttributeValidator(GenericTokenAttributeMapping attributeMapping) {
		this.attributeMapping = attributeMapping;
	}

	@Override
	public ValidationResult validate(Map<String, Object> attributes) {
		ValidationResult result = ValidationResult.valid();
		// A null map counts as valid, and nothing is checked.
		if (attributes == null) {
			return result;
		}

		attributes.forEach((key, value) -> {
			// Every entry is checked even after a failure, and each result is merged into the
			// single returned result.
			result.mergeWith(attributeMapping.validate(key, value));
		});
		return result;
	}

}
