/*
 * Supplies a FieldAccessor that selects every non-static field returned by
 * ReflectionHelper.getAllFields for a type and attaches no annotation to any of them.
 */
package com.taldezo.iam.plugin.framework.application.service.builder;

import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class BuilderFieldsAccessor implements FieldAccessor {

	/**
	 * Returns empty for every field, so default-value providers are always handed an empty
	 * annotation by this accessor.
	 */
	@Override
	public <T extends Annotation> Optional<T> getAnnotation(Field field) {
		return Optional.empty();
	}

	@Override
	public Collection<Field> getFields(Class<?> type) {
		// Collecting into a set leaves the field order unspecified.
		return ReflectionHelper.getAllFields(type)
				.stream()
				.filter(this::isNotStatic)
				.collect(Collectors.toSet());
	}


	private boolean isNotStatic(Field f) {
		return !Modifier.isStatic(f.getModifiers());
	}

}
