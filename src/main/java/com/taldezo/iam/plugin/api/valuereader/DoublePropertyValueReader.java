/*
 * Turns configured text into Double values for double properties. effectiveDoublePropertyValue
 * parses the configured text, and only when that text is missing or blank does it fall back to the
 * default of the field's DoubleProperty annotation. A default of NaN counts as none.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of {@link DoubleProperty} properties.
 */
public final class DoublePropertyValueReader {

	private DoublePropertyValueReader() {
	}

	/**
	 * The configured value, or the default value of the property if none is configured; null if
	 * there is neither.
	 */
	public static Double effectiveDoublePropertyValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		// Unparsable text throws before any default is considered; only missing or blank text
		// falls through to the default.
		Double value = parseStringAsDouble(config.getSimplePropertyConfigurationValue(propertyName, env, context), propertyName, config, env, context);
		if (value == null) {
			Field field = ValueReaderSupport.field(config, propertyName);
			// When ValueReaderSupport returns no field, the result stays null.
			if (field != null) {
				value = defaultValueAsDouble(field);
			}
		}
		return value;
	}

	/**
	 * Null for a blank value.
	 *
	 * @throws PropertyConstraintViolationException if the value is no number of the type
	 */
	public static Double parseStringAsDouble(String value, String propertyName, PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConstraintViolationException {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// Double.valueOf also accepts forms such as "1e3", "NaN", "Infinity" and a trailing d
			// or f, so these parse rather than throw.
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyConstraintViolationException(propertyName, config, env, context,
					"Invalid value \"" + value + "\": not a valid number (double).", e);
		}
	}

	/**
	 * The default value of the field's annotation; null if it has none.
	 */
	public static Double defaultValueAsDouble(Field field) {
		DoubleProperty annotation = field.getAnnotation(DoubleProperty.class);
		// NaN never equals itself, so isNaN is needed instead of ==, and a declared default of NaN
		// is never returned.
		if (annotation == null || Double.isNaN(annotation.defaultValue())) {
			return null;
		}
		return annotation.defaultValue();
	}

	public static DoubleProperty annotationStatic(Field field) {
		return field.getAnnotation(DoubleProperty.class);
	}
}
