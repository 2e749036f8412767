/*
 * Turns configured text into Long values for long properties. effectiveLongConfigValue parses the
 * configured text, and only when that text is missing or blank does it fall back to the default of
 * the LongProperty annotation. A default equal to Long.MAX_VALUE - 1 is treated as no default.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of {@link LongProperty} properties.
 */
public final class LongPropertyValueReader {

	private LongPropertyValueReader() {
	}

	/**
	 * The configured value, or the default value of the property if none is configured; null if
	 * there is neither.
	 */
	public static Long effectiveLongConfigValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		// Parsing comes before the default lookup, so invalid text throws rather than falling
		// back.
		Long value = parseStringAsLong(config.getSimplePropertyConfigurationValue(propertyName, env, context), propertyName, config, env, context);
		if (value == null) {
			Field field = ValueReaderSupport.field(config, propertyName);
			if (field != null) {
				value = defaultValueAsLong(field);
			}
		}
		return value;
	}

	/**
	 * Null for a blank value.
	 *
	 * @throws PropertyConstraintViolationException if the value is no number of the type
	 */
	public static Long parseStringAsLong(String value, String propertyName, PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConstraintViolationException {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// Long.valueOf rejects suffixes and decimals: "10" parses, while "10L", "1.5" and
			// anything above Long.MAX_VALUE throw.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyConstraintViolationException(propertyName, config, env, context,
					"Invalid value \"" + value + "\": not a valid number (long).", e);
		}
	}

	/**
	 * The default value of the field's annotation; null if it has none.
	 */
	public static Long defaultValueAsLong(Field field) {
		LongProperty annotation = field.getAnnotation(LongProperty.class);
		// A declared default of exactly Long.MAX_VALUE - 1 is reported as no default; every other
		// long, including 0, is returned.
		if (annotation == null || annotation.defaultValue() == Long.MAX_VALUE - 1) {
			return null;
		}
		return annotation.defaultValue();
	}
}
