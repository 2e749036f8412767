/*
 * Holds one optional string value or, in its place, an id pointing to secure external storage, and
 * passes itself to a PropertyVisitor's simple callback. The two setters keep at most one of them
 * present, and getValue returns empty whenever a storage id is set.
 */
package com.taldezo.iam.plugin.framework.domain.model.property;

import static lombok.AccessLevel.PRIVATE;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * Represents a simple configuration property with a string value.
 */
@FieldDefaults(level = PRIVATE)
public final class SimpleProperty extends Property {

	private Optional<String> value = Optional.empty();
	private Optional<String> secureExternalStorageId = Optional.empty();

	@SuppressWarnings("java:S107") // "Methods should not have too many parameters"
	// Disabled to be consistent with generated methods
	@Builder
	public SimpleProperty(@NonNull String name,
										 @Nullable String value,
										 @Nullable String envId,
										 @Nullable String context,
										 @Nullable String variable,
										 @Nullable String secureExternalStorageId) {
		super(name, Optional.ofNullable(envId), Optional.ofNullable(context), Optional.ofNullable(variable));
		// Order matters here: when both a value and a storage id are given, the id is applied last
		// and clears the value, so getValue returns empty.
		setValue(value);
		setSecureExternalStorageId(secureExternalStorageId);
	}

	/**
	 * Creates a property without a value.
	 */
	public SimpleProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
		super(name, envid, context, variable);
	}

	@VisibleForTesting
	public SimpleProperty(String name, String value) {
		this(name, Optional.empty(), Optional.empty(), Optional.empty());
		this.value = Optional.ofNullable(value);
	}

	public Optional<String> getValue() {
		return secureExternalStorageId.isPresent() ? Optional.empty() : value;
	}

	public void setValue(@Nullable String value) {
		this.value = Optional.ofNullable(value);
		// Only a present value clears the storage id; setValue(null) empties the value and leaves
		// any storage id in place.
		if (this.value.isPresent()) {
			secureExternalStorageId = Optional.empty();
		}
	}

	public Optional<String> getSecureExternalStorageId() {
		return secureExternalStorageId;
	}

	public void setSecureExternalStorageId(@Nullable String id) {
		this.secureExternalStorageId = Optional.ofNullable(id);
		// In the same way, setting a storage id discards the plain value, while a null id clears
		// only the id.
		if (this.secureExternalStorageId.isPresent()) {
			value = Optional.empty();
		}
	}

	@Override
	public void accept(PropertyVisitor visitor) {
		visitor.visitSimpleProperty(this);
	}
}
