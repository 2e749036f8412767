/*
 * Holds an ordered list of string values along with the name, environment id, context and variable
 * kept by Property, and passes itself to a PropertyVisitor's simple-list callback. Values are
 * copied in at construction or appended one at a time through addValue. getValues hands out an
 * unmodifiable copy, so the internal list changes only through this class.
 */
package com.taldezo.iam.plugin.framework.domain.model.property;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Simple list property is an ordered list of string values.
 */
public class SimpleListProperty extends Property {

	private final List<String> values = new ArrayList<>();

	@SuppressWarnings("java:S107") // "Methods should not have too many parameters"
	// Disabled to be consistent with generated methods
	@Builder
	public SimpleListProperty(@NonNull String name,
														@Nullable List<String> values,
														@Nullable String envId,
														@Nullable String context,
														@Nullable String variable) {
		// A null envId, context or variable becomes an empty Optional, and a null values list
		// leaves the property with no values.
		super(name, Optional.ofNullable(envId), Optional.ofNullable(context), Optional.ofNullable(variable));
		if (values != null) {
			this.values.addAll(values);
		}
	}

	/**
	 * Creates a property without values.
	 */
	public SimpleListProperty(String name, Optional<String> envId, Optional<String> context, Optional<String> variable) {
		super(name, envId, context, variable);
	}

	@VisibleForTesting
	public SimpleListProperty(String name, String... values) {
		this(name, Optional.empty(), Optional.empty(), Optional.empty());
		this.values.addAll(Arrays.asList(values));
	}

	public List<String> getValues() {
		return List.copyOf(values);
	}

	@SuppressWarnings("unused")
	public void addValue(String value) {
		// A null value makes checkNotNull throw NullPointerException before anything is added.
		values.add(Preconditions.checkNotNull(value));
	}

	@Override
	public void accept(PropertyVisitor visitor) {
		visitor.visitSimpleListProperty(this);
	}
}
