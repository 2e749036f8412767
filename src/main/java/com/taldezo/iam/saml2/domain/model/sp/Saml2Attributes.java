/*
 * Holds the attributes of a SAML2 assertion as an immutable map from attribute name to a non-empty
 * list of values, copied from the caller's map in the constructor and copied again by getMap.
 * Lookups return an empty Optional for an unknown name. The single-value lookup rejects lists with
 * more than one entry, and the multi-value lookup returns the whole list.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * The attributes of a SAML2 assertion.
 */
@EqualsAndHashCode
public final class Saml2Attributes {

	private final Map<String, List<String>> attributes;

	public Saml2Attributes(Map<String, List<String>> attributes) {
		this.attributes = immutableCopy(attributes);
	}

	public static Saml2Attributes empty() {
		return new Saml2Attributes(Collections.emptyMap());
	}

	public Optional<String> getSingleValueAttribute(String name) {
		return Optional.ofNullable(attributes.get(name))
				.map(values -> {
					// For example, a list [a, b] throws, reporting 2 values, while [a] yields a.
					if (values.size() > 1) {
						throw new ViolationException("SAML2 Attribute " + LogUtil.quote(name) +
								" was expected to be single-valued but contained " + values.size() + " values.");
					}

					return values.getFirst();
				});
	}

	public Optional<List<String>> getMultiValueAttribute(String name) {
		return Optional.ofNullable(attributes.get(name))
				.map(List::copyOf);
	}

	private static Map<String, List<String>> immutableCopy(Map<String, List<String>> attributes) {
		Map<String, List<String>> mutableMap = new HashMap<>();
		attributes.forEach((key, mutableList) -> {
			// Validate.notEmpty rejects a null or empty list, so every stored list has at least
			// one value and getFirst in the single-value lookup cannot fail.
			Validate.notEmpty(mutableList);
			mutableMap.put(key, List.copyOf(mutableList));
		});

		return Map.copyOf(mutableMap);
	}

	@VisibleForTesting
	public Map<String, List<String>> getMap() {
		return immutableCopy(attributes);
	}

}
