/*
 * Reads the configured value of a string property. When that value refers to an external file, it
 * is replaced with the file's content. The file is read before quotes are stripped, so quote
 * removal applies to the file content, not to the reference. No default from the annotation is
 * applied here, and a property without a configured value stays null unless the external-file step
 * maps it otherwise.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Reads the values of {@link StringProperty} fields, sensitive or not, as they are configured:
 * values stored in an external file are read from it.
 */
public final class StringBasedPropertyValueReader {

	private StringBasedPropertyValueReader() {
	}

	public static StringProperty annotationStatic(Field field) {
		return field.getAnnotation(StringProperty.class);
	}

	/**
	 * The configured value (no default), read from its external file if it names one, without
	 * surrounding quotes if the annotation asks so; null if not configured.
	 */
	public static String valueFromConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			StringProperty annotation, String propertyName) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		String value = config.getSimplePropertyConfigurationValue(propertyName, env, context);
		// Must run before the quote check, so that the check sees the final content.
		value = readFromExternalFileIfNecessary(config, env, context, propertyName, value);
		// Quotes are removed only when the annotation asks for it, both ends carry a quote and the
		// value has at least two characters.
		if (annotation != null && annotation.removeQuotes() && value != null && value.length() > 1
				&& value.startsWith("\"") && value.endsWith("\"")) {
			// Example: "abc" in quotes, five characters, becomes abc. A lone quote character of
			// length 1 is kept. Exactly two quotes become the empty string.
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * The content of the external file that the value names; the value itself if it names none.
	 */
	public static String readFromExternalFileIfNecessary(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, String propertyName, String value) throws PropertyConstraintViolationException {
		// Values that do not name an external file are returned untouched.
		if (!PropertyExternalFileUtils.isStringInExternalFile(value)) {
			return value;
		}
		try {
			return PropertyExternalFileUtils.readStringFromExternalFile(value);
		} catch (IOException e) {
			// A read failure is raised as a constraint violation on the property. It carries the
			// file reference and the IO message, with the IOException as cause.
			throw new PropertyConstraintViolationException(propertyName, config, env, context,
					"Cannot read the value from the external file \"" + value + "\": " + e.getMessage(), e);
		}
	}
}
