/*
 * Declares two operations on string attribute maps: validating them into a ValidationResult and
 * extracting the valid entries.
 */
package com.taldezo.iam.flow.domain.service;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.Map;

public interface FlowRequestAttributeExtractor {

    ValidationResult validateAttributes(Map<String, String> attributes);

    Map<String, String> extractValidAttributes(Map<String, String> allAttributes);
}
