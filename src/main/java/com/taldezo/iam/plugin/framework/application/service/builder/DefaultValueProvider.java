package com.taldezo.iam.plugin.framework.application.service.builder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Optional;

public abstract class DefaultValueProvider<T, A extends Annotation> {


	/**
	 * Get default value from a field with an annotation from type A.
	 * @param field Field of an object, typically a field of a plugin.
	 * @param annotation FieldAnnotation of given field.
	 * @return Default value or empty.
	 */
	public Optional<T> getDefaultValue(Field field, Optional<A> annotation) {
		// Without an annotation the subclass hook is never consulted.
		if (annotation.isEmpty())
			return Optional.empty();

		// Unchecked cast: a primitive field yields its primitive class, such as int.class, not the
		// wrapper.
		Class<T> type = (Class<T>) field.getType();

		return getDefaultValue(type, annotation.get());
	}

	/**
	 * Get default value from a field with an annotation from type A and a known field type.
	 * @param fieldType Field type of target object.
	 * @param annotation FieldAnnotation of given field.
	 * @return Default value or empty.
	 */
	protected Optional<T> getDefaultValue(Class<T> fieldType, A annotation) {
		// subclass should implement this
		return Optional.empty();
	}
}
