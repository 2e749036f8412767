/*
 * Supplies the labels shown for plugin properties. The two-argument method reads, by reflection,
 * the displayName of the property annotation on the field. Whenever that gives nothing or the
 * lookup fails, it falls back to the one-argument method, which builds the label from the property
 * name, so the caller never gets an exception.
 */
package com.taldezo.iam.plugin.api.util;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.impl.PluginDisplayNameReader;
import com.taldezo.iam.plugin.impl.PropertyAnnotationConstants;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.StringUtils;

/**
 * The names under which properties are shown: the displayName of the property annotation, or one
 * derived from the field name ("serverUrl" gives "Server Url").
 */
public final class PropertyDisplayNameReader {

	private PropertyDisplayNameReader() {
	}

	/**
	 * The name derived from the field name.
	 */
	public static String propertyDisplayName(String propertyName) {
		// capitalize upper-cases only the first character of the name returned by
		// pluginDisplayName.
		return StringUtils.capitalize(PluginDisplayNameReader.pluginDisplayName(propertyName));
	}

	/**
	 * The display name declared for the property on the plugin class of the configuration; the
	 * derived name when the class or the field cannot be found or declares none.
	 */
	public static String propertyDisplayName(PluginConfiguration pluginConfiguration, String propertyName) {
		try {
			Field field = PluginClassCache.declaredFieldConsideringParents(pluginConfiguration.getPluginClass(), propertyName);
			// Annotation types are tried in the order of PROPERTY_ANNOTATIONS. The first one with
			// a non-blank displayName wins, and a blank one lets the loop go on to the next type.
			for (Class<? extends Annotation> annotationType : PropertyAnnotationConstants.PROPERTY_ANNOTATIONS) {
				Annotation annotation = field.getAnnotation(annotationType);
				if (annotation != null) {
					// Calls the displayName element by name; a type without one throws
					// NoSuchMethodException, which the catch below turns into the fallback.
					String displayName = (String) annotationType.getMethod("displayName").invoke(annotation);
					if (StringUtils.isNotBlank(displayName)) {
						return displayName;
					}
				}
			}
		} catch (InitializeException | NoSuchFieldException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException | RuntimeException e) {
			// fall back to the name derived from the field name
		}
		return propertyDisplayName(propertyName);
	}
}
