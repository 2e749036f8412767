/*
 * Shared lookups for the value readers: the property's field in the configuration's plugin class,
 * and an annotation on that field. Both lookups return null when nothing is found, so the readers
 * can fall back without handling exceptions.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * Finds the field of a property in the plugin class of a configuration, to read its annotation
 * (and so its default value).
 */
final class ValueReaderSupport {

	private ValueReaderSupport() {
	}

	/**
	 * The field of the property; null if the plugin class cannot be loaded or has no such field.
	 */
	static Field field(PluginConfiguration config, String propertyName) {
		try {
			return PluginClassCache.declaredFieldConsideringParents(config.getPluginClass(), propertyName);
		} catch (InitializeException | NoSuchFieldException e) {
			// A plugin class that cannot be loaded and a field that does not exist both become
			// null. Readers then treat the property like one without an annotation and skip
			// defaults.
			return null;
		}
	}

	/**
	 * The annotation of the property's field; null if there is no such field or annotation.
	 */
	static <A extends Annotation> A annotation(PluginConfiguration config, String propertyName, Class<A> annotationType) {
		Field field = field(config, propertyName);
		// A field without the requested annotation type also yields null.
		return field == null ? null : field.getAnnotation(annotationType);
	}
}
