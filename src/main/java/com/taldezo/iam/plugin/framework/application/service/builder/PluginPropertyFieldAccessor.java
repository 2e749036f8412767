/*
 * Selects the fields of a plugin class that carry one of
 * PropertyAnnotationConstants.PROPERTY_ANNOTATIONS, taken from
 * PluginClassCache.collectAllAnnotatedFields. For a given field, it reports the first matching
 * annotation declared on that field.
 */
package com.taldezo.iam.plugin.framework.application.service.builder;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.impl.PropertyAnnotationConstants;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class PluginPropertyFieldAccessor implements FieldAccessor {

	@Override
	public <T extends Annotation> Optional<T> getAnnotation(Field field) {
		Annotation[] annotations = field.getDeclaredAnnotations();
		return getAnnotation(annotations);
	}

	@Override
	public Set<Field> getFields(Class<?> type) {
		try {
			Collection<Field> propertyFields = PluginClassCache.collectAllAnnotatedFields(type)
					.stream()
					.filter(f -> PropertyAnnotationConstants.PROPERTY_ANNOTATIONS.stream().anyMatch(a -> f.getAnnotation(a) != null))
					.collect(Collectors.toSet());

			// A class annotated with Plugin but having no property fields yields an empty set. A
			// class without that annotation passes only if it has at least one property field.
			if (propertyFields.isEmpty() && type.getAnnotation(Plugin.class) == null) {
				throw new IllegalArgumentException("Target class '" + type.getName() + "' is no plugin class or superclass.");
			}

			// Returns a new HashSet rather than the collected set.
			return new HashSet<>(propertyFields);

		} catch (PluginClassLoadingException e) {
			// Cache loading failures surface as IllegalStateException, keeping the original as
			// cause.
			throw new IllegalStateException(e);
		}
	}

	private boolean isPropertyAnnotation(Annotation annotation) {
		return PropertyAnnotationConstants.PROPERTY_ANNOTATIONS.contains(annotation.annotationType());
	}

	/**
	 * Array order decides the result: if a field has two property annotations, only the first is
	 * returned. The cast to T is unchecked.
	 */
	private <T extends Annotation> Optional<T> getAnnotation(Annotation... annotations) {
		for (Annotation annotation : annotations) {
			if (isPropertyAnnotation(annotation)) {
				return Optional.of((T) annotation);
			}
		}
		return Optional.empty();
	}

}
