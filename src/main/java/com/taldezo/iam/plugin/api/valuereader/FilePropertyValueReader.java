/*
 * Resolves file-path properties to strings. effectiveFilePropertyValue returns the configured path
 * unless it is blank, in which case it uses the non-empty defaultValue of the field's FileProperty
 * annotation.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of {@link FileProperty} properties: file paths.
 */
public final class FilePropertyValueReader {

	private FilePropertyValueReader() {
	}

	public static FileProperty annotationStatic(Field field) {
		return field.getAnnotation(FileProperty.class);
	}

	/**
	 * The configured path, or the default path of the property if none is configured; null if there is neither.
	 */
	public static String effectiveFilePropertyValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		String value = config.getSimplePropertyConfigurationValue(propertyName, env, context);
		// When there is no default, a blank but non-null configured value is returned as it is, so
		// a caller may get "  " rather than null; paths are never trimmed.
		if (StringUtils.isBlank(value)) {
			Field field = ValueReaderSupport.field(config, propertyName);
			// defaultValueStatic is called twice here; both calls read the same annotation and
			// give the same result.
			if (field != null && defaultValueStatic(field) != null) {
				return defaultValueStatic(field);
			}
		}
		return value;
	}

	/**
	 * The default path of the field's annotation; null if it has none.
	 */
	public static String defaultValueStatic(Field field) {
		FileProperty annotation = annotationStatic(field);
		return annotation == null || annotation.defaultValue().isEmpty() ? null : annotation.defaultValue();
	}
}
