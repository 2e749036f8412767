/*
 * Handles plain String plugin properties on top of StringPropertyProcessorBase. It adds a
 * full-match regex check after the base-class checks and stores values unchanged in a
 * SimplePropertyConfiguration. Fields whose annotation is marked sensitive are refused.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringBasedPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;

import java.lang.reflect.Field;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class StringPropertyProcessor extends StringPropertyProcessorBase<String> {
	@Override
	protected void checkProperty(StringProperty annotation, String propertyName, String configValue,
								 PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
								 ConfigurationContext context) throws ConfigurationException {
		// The base checks run first. The regex is then tested on the value returned by
		// StringBasedPropertyValueReader, not on the configValue argument.
		super.checkProperty(annotation, propertyName, configValue, pluginConfiguration, env, context);

		String value = StringBasedPropertyValueReader
				.valueFromConfig(pluginConfiguration, env, context, annotation, propertyName);

		checkValidationRegex(annotation, propertyName, value, pluginConfiguration, env, context);
	}

	private void checkValidationRegex(StringProperty annotation, String propertyName, String configValue,
									  PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
									  ConfigurationContext context)
			throws PropertyConstraintViolationException {
		// Skipped when no regex is declared or the value is null or empty. Otherwise the whole
		// value must match, so "ab" fails "[a-z]".
		if (StringUtils.isNotEmpty(annotation.validationRegex())
				&& StringUtils.isNotEmpty(configValue)
				&& !getCachedPattern(annotation.validationRegex()).matcher(configValue).matches()) {
			throw new PropertyConstraintViolationException(
					propertyName, pluginConfiguration, env, context,
					"Invalid value: \"" + configValue + "\" (does not match pattern \"" + annotation
							.validationRegex() + "\")");
		}
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		// An empty default string means there is no default.
		return !"".equals(getAnnotation(reflectedField).defaultValue());
	}

	@Override
	public boolean isCapableOfHandling(Field field) {
		// A field the base class accepts is still refused when its annotation is marked sensitive.
		return super.isCapableOfHandling(field) && !getAnnotation(field).isSensitive();
	}

	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
			@NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
			@NonNull Optional<ConfigurationVariable> variable, String value) {
		// The value is stored unchanged, together with the field name and the optional variable
		// binding.
		final String configValue = translateFromModelToConfig(value);
		final SimplePropertyConfiguration propertyConfiguration = SimplePropertyConfiguration.builder()
				.name(field.getName()).value(configValue).variable(variable).build();
		config.setProperty(propertyConfiguration, env, context);
	}

	@Override
	public String translateFromConfigToModel(Field field, Object configValue) {
		// A non-String value throws ClassCastException; null passes through.
		return (String) configValue;
	}

	@Override
	public String translateFromModelToConfig(String modelValue) {
		return modelValue;
	}

	@Override
	public String getDefaultValue(Field reflectedField) {
		return StringPropertyValueReader.defaultValueStatic(reflectedField);
	}

}
