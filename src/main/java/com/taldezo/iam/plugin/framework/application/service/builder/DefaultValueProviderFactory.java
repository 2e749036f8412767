package com.taldezo.iam.plugin.framework.application.service.builder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * Use this to provide appropriate default value providers for a set of fields.
 */
public interface DefaultValueProviderFactory {

	/**
	 * Return appropriate default value DefaultValueProvider for a field.
	 *
	 * @param field Field of an object.
	 * @param <T> Type of field value.
	 * @param <A> Type of annotation used to mark default values.
	 * @return DefaultValueProvider for the given field.
	 */
	<T, A extends Annotation> DefaultValueProvider<T, A> getDefaultValueProvider(Field field);
}
