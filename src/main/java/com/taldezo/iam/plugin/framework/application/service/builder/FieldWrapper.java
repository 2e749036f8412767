package com.taldezo.iam.plugin.framework.application.service.builder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Optional;

/**
 *  Wrapper for the default value of a field of a plugin class.
 *
 * @param <V> value type of field and default value
 * @param <A> annotation type of field
 */
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class FieldWrapper<V, A extends Annotation> {
	private Field field;
	/**
	 * This must be a non-null Optional, because initializeDefaultValue uses it without a null
	 * check.
	 */
	private Optional<V> defaultValue;

	/**
	 * Sets this field to its default value.
	 *
	 * @param target Object whose field is being initialized.
	 * @param fieldSetter Strategy to set the field value of a given target object.
	 * @param <T> Object whose field is being initialized.
	 */
	public <T> void initializeDefaultValue(T target, FieldInitializer fieldSetter) {
		// An empty default writes nothing, so the target keeps whatever value the field already
		// holds.
		this.defaultValue.ifPresent(value -> fieldSetter.initializeField(target, field, value));
	}
}
