package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

/**
 * Reads the effective values of {@link StringProperty} properties.
 */
public final class StringPropertyValueReader {

	private StringPropertyValueReader() {
	}

	/**
	 * The configured value, or the default value of the property if none is configured; null if
	 * there is neither.
	 */
	public static String effectiveStringConfigValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		String value = config.getSimplePropertyConfigurationValue(propertyName, env, context);
		try {
			value = StringBasedPropertyValueReader.readFromExternalFileIfNecessary(config, env, context, propertyName, value);
		} catch (PropertyConstraintViolationException e) {
			throw new PropertyTypeMismatchException(propertyName, config, env, context, e.getDescription(), e);
		}
		StringProperty annotation = ValueReaderSupport.annotation(config, propertyName, StringProperty.class);
		if (annotation == null) {
			return value;
		}
		if (value == null && !annotation.defaultValue().isEmpty()) {
			value = annotation.defaultValue();
		}
		if (annotation.removeQuotes() && value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * The default value of the field's annotation; null if it has none.
	 */
	public static String defaultValueStatic(Field field) {
		StringProperty annotation = field.getAnnotation(StringProperty.class);
		return annotation == null || annotation.defaultValue().isEmpty() ? null : annotation.defaultValue();
	}
}
