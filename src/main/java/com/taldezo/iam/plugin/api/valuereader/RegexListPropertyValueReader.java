/*
 * Resolves the patterns a regex list property holds, in this order: the configured list, else the
 * non-empty default list from the annotation on the property's field, else an empty list. The
 * field and its annotation are looked up only when nothing is configured.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the values of {@link RegexListProperty} properties: lists of regular expressions.
 */
public final class RegexListPropertyValueReader {

	private RegexListPropertyValueReader() {
	}

	public static RegexListProperty annotationStatic(Field field) {
		return field.getAnnotation(RegexListProperty.class);
	}

	/**
	 * The configured list, or the default list of the property if none is configured; an empty list if there is neither.
	 */
	public static List<String> effectiveRegexListConfigValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		List<String> value = config.getSimpleListPropertyConfigurationValue(propertyName, env, context);
		if (value == null) {
			// If the field cannot be found, the value stays null and ends up as an empty list.
			Field field = ValueReaderSupport.field(config, propertyName);
			if (field != null) {
				value = defaultValueStatic(field);
			}
		}
		// Callers always get a list; List.of() is immutable, so the empty case cannot be added to.
		return value == null ? List.of() : value;
	}

	/**
	 * The default list of the field's annotation; null if it has none.
	 */
	public static List<String> defaultValueStatic(Field field) {
		RegexListProperty annotation = annotationStatic(field);
		// An empty default array counts as no default and yields null. A non-empty array is
		// wrapped as a fixed-size list view of the array returned by the annotation.
		return annotation == null || annotation.defaultValue().length == 0 ? null : Arrays.asList(annotation.defaultValue());
	}
}
