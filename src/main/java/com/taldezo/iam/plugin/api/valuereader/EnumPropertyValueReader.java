/*
 * Resolves enum properties from configured constant names. effectiveEnumPropertyValue returns the
 * trimmed configured name, or else the annotation's non-empty default. effectiveConfigEnum first
 * checks that the property's field has an enum type, then converts that name with Enum.valueOf on
 * the field's type. Every failure, from a missing or non-enum field to an unknown name, becomes a
 * PropertyTypeMismatchException.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of {@link EnumProperty} properties: the names of enum constants.
 */
public final class EnumPropertyValueReader {

	private EnumPropertyValueReader() {
	}

	public static EnumProperty annotationStatic(Field field) {
		return field.getAnnotation(EnumProperty.class);
	}

	/**
	 * The configured name (no default), trimmed; null if none or blank.
	 */
	public static String stringValueFromConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			EnumProperty annotation, String propertyName) throws PropertyTypeMismatchException {
		// trimToNull turns null, empty and whitespace-only text into null, so "  " counts as not
		// configured.
		return StringUtils.trimToNull(config.getSimplePropertyConfigurationValue(propertyName, env, context));
	}

	/**
	 * The configured name, or the default of the property if none is configured; null if there is neither.
	 */
	public static String effectiveEnumPropertyValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		EnumProperty annotation = ValueReaderSupport.annotation(config, propertyName, EnumProperty.class);
		String value = stringValueFromConfig(config, env, context, annotation, propertyName);
		// An empty defaultValue counts as no default; a non-empty default is returned as declared,
		// without trimming.
		if (value == null && annotation != null && !annotation.defaultValue().isEmpty()) {
			value = annotation.defaultValue();
		}
		return value;
	}

	/**
	 * The enum constant of the effective value, of the type of the property's field; null if there is no value.
	 *
	 * @throws PropertyTypeMismatchException if the field is not found or not of an enum type, or the
	 *         value names no constant of the enum
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <E extends Enum<E>> E effectiveConfigEnum(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		Field field = ValueReaderSupport.field(config, propertyName);
		// The field is checked before the value is read, so a non-enum property fails even when
		// nothing is configured.
		if (field == null || !field.getType().isEnum()) {
			throw new PropertyTypeMismatchException(propertyName, config, env, context,
					"Property \"" + propertyName + "\" is not an enum property of plugin class " + config.getPluginClassName() + ".");
		}
		String value = effectiveEnumPropertyValue(config, propertyName, env, context);
		// With neither a configured name nor a default the result is null, not some fallback
		// constant.
		if (value == null) {
			return null;
		}
		try {
			// valueOf matches constant names exactly, including case: with a constant ACTIVE, the
			// text "active" throws and is reported below.
			return (E) Enum.valueOf((Class) field.getType(), value);
		} catch (IllegalArgumentException e) {
			throw new PropertyTypeMismatchException(propertyName, config, env, context,
					"Invalid value \"" + value + "\": not a constant of " + field.getType().getSimpleName() + ".", e);
		}
	}
}
