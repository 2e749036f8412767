/*
 * Resolves the pattern a regex property holds. valueFromConfig returns only the configured string.
 * effectiveRegexConfigValue falls back to the non-empty default on the annotation of the
 * property's field. Unlike the list reader, the end result may be null.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

/**
 * Reads the values of {@link RegexProperty} properties: regular expressions.
 */
public final class RegexPropertyValueReader {

	private RegexPropertyValueReader() {
	}

	public static RegexProperty annotationStatic(Field field) {
		return field.getAnnotation(RegexProperty.class);
	}

	/**
	 * The configured pattern (no default); null if none is configured.
	 */
	public static String valueFromConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			String propertyName) throws PropertyTypeMismatchException {
		// No default is applied here, so callers can tell an explicit setting from no setting.
		return config.getSimplePropertyConfigurationValue(propertyName, env, context);
	}

	/**
	 * The configured pattern, or the default pattern of the property if none is configured; null if there is neither.
	 */
	public static String effectiveRegexConfigValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		String value = valueFromConfig(config, env, context, propertyName);
		if (value == null) {
			// The field is looked up only on the fallback path. If the plugin class or the field
			// cannot be found, the result stays null.
			Field field = ValueReaderSupport.field(config, propertyName);
			if (field != null) {
				value = defaultValueStatic(field);
			}
		}
		return value;
	}

	/**
	 * The default pattern of the field's annotation; null if it has none.
	 */
	public static String defaultValueStatic(Field field) {
		RegexProperty annotation = annotationStatic(field);
		// An empty default string counts as no default, so a property cannot default to an empty
		// pattern.
		return annotation == null || annotation.defaultValue().isEmpty() ? null : annotation.defaultValue();
	}
}
