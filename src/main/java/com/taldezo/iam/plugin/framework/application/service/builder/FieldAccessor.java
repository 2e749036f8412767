package com.taldezo.iam.plugin.framework.application.service.builder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Optional;

/**
 * Get fields of a class and an optional annotation of a specific field type.
 */
public interface FieldAccessor {

	<T extends Annotation> Optional<T> getAnnotation(Field field);

	/**
	 * The implementations here return sets, so callers must not rely on field order.
	 */
	Collection<Field> getFields(Class<?> type);
}
