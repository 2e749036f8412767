/*
 * Turns configured text into Boolean values for boolean properties. effectiveBooleanPropertyValue
 * parses the configured text strictly with parseStringAsBooleanPropertyValue, and only if that
 * yields null does it parse the annotation's defaultValue the same way. The field-based helpers
 * booleanDefaultValue and booleanTranslateFromConfigToModel use Boolean.valueOf instead, so there
 * any text other than true becomes false.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of {@link BooleanProperty} properties: "true" or "false", in any case.
 */
public final class BooleanPropertyValueReader {

	private BooleanPropertyValueReader() {
	}

	/**
	 * The configured value, or the default value of the property if none is configured; false if
	 * there is neither, as for an unset boolean field.
	 */
	public static Boolean effectiveBooleanPropertyValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		Boolean value = parseStringAsBooleanPropertyValue(config.getSimplePropertyConfigurationValue(propertyName, env, context),
				propertyName, config, env, context);
		// Null here means the configured text was missing or blank; an invalid text has already
		// thrown, so it never falls back to the default.
		if (value == null) {
			BooleanProperty annotation = ValueReaderSupport.annotation(config, propertyName, BooleanProperty.class);
			if (annotation != null) {
				// The default goes through the same strict parser, so an annotation default such
				// as "yes" throws PropertyConstraintViolationException here.
				value = parseStringAsBooleanPropertyValue(annotation.defaultValue(), propertyName, config, env, context);
			}
		}
		// Boolean.TRUE.equals turns both null and FALSE into false, so this method never returns
		// null.
		return Boolean.TRUE.equals(value);
	}

	/**
	 * Null for a blank value.
	 *
	 * @throws PropertyConstraintViolationException if the value is neither "true" nor "false"
	 */
	public static Boolean parseStringAsBooleanPropertyValue(String value, String propertyName, PluginConfiguration config,
			ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		// Trimming first means " TRUE " is accepted as true, while the error message below still
		// quotes the untrimmed text.
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(trimmed)) {
			return Boolean.FALSE;
		}
		throw new PropertyConstraintViolationException(propertyName, config, env, context,
				"Invalid boolean value \"" + value + "\": must be \"true\" or \"false\".");
	}

	public static BooleanProperty getBooleanAnnotation(Field field) {
		return field.getAnnotation(BooleanProperty.class);
	}

	/**
	 * The Boolean of a configured value; null for a missing or blank one.
	 */
	public static Boolean booleanTranslateFromConfigToModel(Object configValue) {
		if (configValue == null || StringUtils.isBlank(configValue.toString())) {
			return null;
		}
		// Boolean.valueOf returns true only for "true" in any case, so "yes" or "1" become false
		// rather than raising an error.
		return Boolean.valueOf(configValue.toString().trim());
	}

	/**
	 * The default value of the field's annotation; null if it has none.
	 */
	public static Boolean booleanDefaultValue(Field field) {
		BooleanProperty annotation = getBooleanAnnotation(field);
		return annotation == null ? null : booleanTranslateFromConfigToModel(annotation.defaultValue());
	}
}
