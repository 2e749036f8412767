package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringBasedPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Common functionality for processors of {@link StringProperty} annotated fields.
 */
abstract class StringPropertyProcessorBase<T> extends PropertyProcessor<T> {

	@Override
	public PropertyType getPropertyType() {
		return PropertyType.STRING;
	}

	@Override
	public StringProperty getAnnotation(Field field) {
		return StringBasedPropertyValueReader.annotationStatic(field);
	}

	@Override
	public boolean isMandatory(Field field) {
		// A property that is not optional is mandatory, regardless of mandatoryUnless, which is
		// handled separately.
		return !getAnnotation(field).optional();
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		return propertyAnnotation.equals(StringProperty.class);
	}

	@Override
	public String getDescription(Field field) {
		return getAnnotation(field).description();
	}

	@Override
	protected String getDisplayNameFromAnnotation(Field reflectedField) {
		return getAnnotation(reflectedField).displayName();
	}

	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		// An empty mandoryUnless name means the property has no such constraint.
		return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
	}

	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}

	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		// The annotation's array is copied into a new list.
		return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
	}

	@Override
	public void applyConfiguration(Object plugin,
			Field field,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		StringProperty annotation = getAnnotation(field);
		// getAnnotation returns null for a field without @StringProperty. The caller must have
		// checked with isCapableOfHandling first.
		Objects.requireNonNull(annotation, "Wrong usage of API: "
				+ "call isCapableOfHandling(field) first to ensure "
						+ "there is an annotation that can be handled by this property processor");

		String valueToConfigure = pluginConfiguration.getSimplePropertyConfigurationValue(
				field.getName(), env, context);
		// The default replaces only a missing (null) value. A configured empty string stays empty.
		if (valueToConfigure == null  && hasDefaultValue(field)) {
			valueToConfigure = annotation.defaultValue();
		}
		// This runs after the default is substituted, so a default value passes through the same
		// external-file resolution as a configured one.
		valueToConfigure = StringBasedPropertyValueReader.readFromExternalFileIfNecessary(
				pluginConfiguration, env, context, field.getName(), valueToConfigure);
		// Quote removal comes last, so quotes around content read from an external file are
		// stripped too.
		valueToConfigure = removeQuotesIfNecessary(valueToConfigure, annotation);

		try {
			// A non-String field or an inaccessible field fails here and is wrapped with the
			// property name.
			field.set(plugin, valueToConfigure);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context, ValidationEnvironment validationEnv) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		StringProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation, "Wrong usage of API: "
				+ "call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");

		String propertyName = field.getName();
		// The configuration of a string property is expected to be a SimplePropertyConfiguration.
		// It may be null, which isStoredExternally accepts.
		SimplePropertyConfiguration propertyConfiguration
			= (SimplePropertyConfiguration) pluginConfiguration.getPropertyConfiguration(propertyName, env, context);
		String configValue = pluginConfiguration.getSimplePropertyConfigurationValue(propertyName, env, context);

		// Externally stored values go through the environment-dependent path, and all others get
		// the full check.
		if( isStoredExternally(propertyConfiguration, configValue) ) {
			checkPropertyWithStringInExternalFile(annotation, propertyName, configValue, pluginConfiguration, env, context, validationEnv.environment());
		}
		else {
			checkProperty(annotation, propertyName, configValue, pluginConfiguration, env, context);
		}
	}

	/**
	 * The property is stored externally if the string configuration value itself references an
	 * external file, or if the property configuration contains an external storage ID.
	 */
	private boolean isStoredExternally(SimplePropertyConfiguration propertyConfiguration, String configValue) {
		// A missing property configuration counts as having no external storage ID. Then only the
		// value's own file reference decides.
		return PropertyExternalFileUtils.isStringInExternalFile(configValue) || (propertyConfiguration != null ? propertyConfiguration.getExternalStorageId().isPresent() : false);
	}

	/**
	 * Validate the configuration of a property with given string value.
	 * <p>
	 * This method can be overridden to allow custom validation rules.
	 *
	 * @param annotation the property information
	 * @param propertyName name of the property
	 * @param configValue the configured value
	 * @param pluginConfiguration plugin configuration
	 * @param env the environment in which the property value must be read
	 * @param context configuration context
	 * @throws ConfigurationException if the configuration is not valid
	 */
	protected void checkProperty(StringProperty annotation,
			String propertyName,
			String configValue,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws ConfigurationException {
		// The value checked here is read through valueFromConfig with the annotation, not taken
		// from the configValue parameter.
		String value = StringBasedPropertyValueReader.valueFromConfig(pluginConfiguration, env, context, annotation, propertyName);
		// The mandatory check runs before the value checks, because those let null pass silently.
		checkIfMandatory(annotation, propertyName, value, pluginConfiguration, env, context);
		checkMinLength(annotation, propertyName, value, pluginConfiguration, env, context);
		checkMaxLength(annotation, propertyName, value, pluginConfiguration, env, context);
		checkAllowedValues(annotation, propertyName, value, pluginConfiguration, env, context);
		checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
	}

	/**
	 * Validate the configuration of a property with given string value referencing external storage.
	 * <p>
	 * This method can be overridden to allow custom validation rules.
	 *
	 * @param annotation the property information
	 * @param propertyName name of the property
	 * @param configValue the configured value
	 * @param pluginConfiguration plugin configuration
	 * @param confenv the environment in which the property value must be read
	 * @param context configuration context
	 * @param env the validation environment
	 * @throws ConfigurationException if the configuration is not valid
	 */
	protected void checkPropertyWithStringInExternalFile(StringProperty annotation,
			String propertyName,
			String configValue,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment confenv,
			ConfigurationContext context,
			Environment env)
	throws ConfigurationException {

		// In the GENERAL environment only the property's combination and MandatoryUnless constraints
		// are validated; in any other environment all constraints are checked.
		if(Environment.GENERAL.equals(env)) {
			checkPropertyCombinations(annotation, propertyName, pluginConfiguration, confenv, context);
			checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, confenv, context);
		}
		else {
			checkProperty(annotation, propertyName, configValue, pluginConfiguration, confenv, context);
		}
	}

	/**
	 * Validate the property combination.
	 *
	 * @param annotation the property information
	 * @param propertyName name of the property
	 * @param pluginConfiguration plugin configuration
	 * @param env the environment in which the property value must be read
	 * @param context configuration context
	 * @throws ConfigurationException if the configuration is not valid
	 */
	protected void checkPropertyCombinations(StringProperty annotation,
			String propertyName,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws ConfigurationException {
		validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
	}

	/**
	 * Validate the MandatoryUnless constraints.
	 *
	 * @param annotation the property information
	 * @param propertyName name of the property
	 * @param pluginConfiguration plugin configuration
	 * @param env the environment in which the property value must be read
	 * @param context configuration context
	 * @throws ConfigurationException if the configuration is not valid
	 */
	protected void checkMandatoryUnlessConstraints(StringProperty annotation,
			String propertyName,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws ConfigurationException {
		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, annotation.mandatoryUnless());
	}

	protected void checkAllowedValues(StringProperty annotation,
			String propertyName,
			String configValue,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws PropertyConstraintViolationException {
		// A null value and an empty allowedValues list both pass. The match is exact and
		// untrimmed, unlike the length checks, so "a " is rejected when only "a" is allowed.
		if (configValue != null && ArrayUtils.isNotEmpty(annotation.allowedValues()) &&
						!ArrayUtils.contains(annotation.allowedValues(), configValue)) {
			throw new PropertyConstraintViolationException(
					propertyName, pluginConfiguration, env, context,
					"The value \"" + configValue + "\" is not one of the allowed values.");
		}
	}

	protected void checkIfMandatory(StringProperty annotation,
			String propertyName,
			String configValue,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws ConfigurationException {
		// Only null counts as missing. An empty or whitespace-only string passes this check.
		if (!annotation.optional() && configValue == null) {
			throw new MandatoryPropertyMissingException(
					propertyName, pluginConfiguration, env, context);
		}
	}

	protected void checkMinLength(StringProperty annotation,
			String propertyName,
			String configValue,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws PropertyConstraintViolationException {
		// Null and empty values skip the check, but the trimmed length is compared. A
		// whitespace-only value is not empty and trims to length 0, so it fails any minLength
		// above 0. For example, " ab " has length 2 and fails minLength 3.
		if (StringUtils.isNotEmpty(configValue)) {
			int minLength = annotation.minLength();
			String trimmedValue = configValue.trim();
			if (trimmedValue.length() < minLength) {
				throw new PropertyConstraintViolationException(
						propertyName, pluginConfiguration, env, context,
						"Minimum string length is " + minLength +
						". Actual string length is " + trimmedValue.length() +
						".");
			}
		}
	}

	protected void checkMaxLength(StringProperty annotation,
			String propertyName,
			String configValue,
			PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env,
			ConfigurationContext context)
	throws PropertyConstraintViolationException {
		// Trailing and leading blanks do not count. For example, "abc   " passes maxLength 3.
		if (StringUtils.isNotEmpty(configValue)) {
			int maxLength = annotation.maxLength();
			String trimmedValue = configValue.trim();
			if (trimmedValue.length() > maxLength) {
				throw new PropertyConstraintViolationException(
						propertyName, pluginConfiguration, env, context,
						"Maximum string length is " + maxLength +
						". Actual string length is " + trimmedValue.length() +
						".");
			}
		}
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		// applyConfiguration assigns a String to the field, so any other field type is rejected
		// before the other checks.
		if (!field.getType().equals(String.class)) {
			return "@StringProperty annotations are for Strings. "
					+ "Is not possible at a field of type: " + field.getType();
		}
		StringProperty annotation = getAnnotation(field);
		List<String> exampleValues = Arrays.asList(annotation.exampleValues());
		for (String example : exampleValues) {
			// Example lengths are measured after trimming, the same way as configured values.
			if (example.trim().length() > annotation.maxLength()) {
				return "The maxStringLength constraint for an example is not fulfilled by '" + example + "'";
			}
			if (example.trim().length() < annotation.minLength()) {
				return "The minStringLength constraint for an example is not fulfilled by '" + example + "'";
			}
		}
		if (hasDefaultValue(field)) {
			String defaultValue = annotation.defaultValue().trim();
			if (defaultValue.length() > annotation.maxLength()) {
				return "The maxStringLength constraint for the defaultValue is not fulfilled by '" + defaultValue + "'";
			}
			if (defaultValue.length() < annotation.minLength()) {
				return "The minStringLength constraint for the defaultValue is not fulfilled by '" + defaultValue + "'";
			}
		}
		List<String> allowedValues = Arrays.asList(annotation.allowedValues());
		List<String> suggestedValues = Arrays.asList(annotation.suggestedValues());
		// allowedValues cannot be combined with suggestedValues, examples or a validation regex.
		// Each check returns the first violation found.
		if (!allowedValues.isEmpty() && !suggestedValues.isEmpty()) {
			return "It does not make sense to specify \"allowedValues\" AND \"suggestedValues\" for a string property.";
		}

		if (!allowedValues.isEmpty()) {
			if (!exampleValues.isEmpty()) {
				return "It does not make sense to specify a set of allowed values AND give example values.";
			}
			// The trimmed default is compared against the untrimmed allowed values.
			if (hasDefaultValue(field) && !allowedValues.contains(annotation.defaultValue().trim())) {
				return "Default value is not part of specified allowed values.";
			}
			for (String allowedValue : allowedValues) {
				if (allowedValue.trim().length() > annotation.maxLength()) {
					return "The maxStringLength constraint for an allowed value is not fulfilled by '" + allowedValue + "'";
				}
				if (allowedValue.trim().length() < annotation.minLength()) {
					return "The minStringLength constraint for an allowed value is not fulfilled by '" + allowedValue + "'";
				}
			}
		}
		// Let's validate allowed values and validation regexp
		if (StringUtils.isNotEmpty(annotation.validationRegex())) {
			if (annotation.isSensitive()) {
				return "Sensitive properties cannot use the Validation Regexp.";
			}
			if (ArrayUtils.isNotEmpty(annotation.allowedValues())) {
				return "Allowed Values and Validation Regexp cannot be combined.";
			}
			// The pattern is compiled once and reused. A syntax error is returned as a message,
			// not thrown.
			try {
				// compile pattern to check for invalid regexp
				final Pattern regexp = Pattern.compile(annotation.validationRegex());

				if (StringUtils.isNotEmpty(annotation.defaultValue()) && !regexp.matcher(annotation.defaultValue()).matches()) {
					return "Default Value does not match the Validation Regexp.";
				}
				if (Stream.of(annotation.exampleValues()).anyMatch(value -> !regexp.matcher(value).matches())) {
					return "Example Value does not match the Validation Regexp.";
				}
				if (Stream.of(annotation.suggestedValues()).anyMatch(value -> !regexp.matcher(value).matches())) {
					return "Suggested Value does not match the Validation Regexp.";
				}
			} catch (PatternSyntaxException e) {
				return "Invalid validation pattern: \"" + annotation.validationRegex()
						+ "\": " + e.getMessage();
			}
		}
		if (!suggestedValues.isEmpty()) {
			// Only the exact empty string is refused here. A blank entry can still fail the length
			// checks below.
			if (suggestedValues.contains("")) {
				return "It is not allowed to define empty string in the suggested values.";
			}
			if (!exampleValues.isEmpty()) {
				return "It does not make sense to specify a set of suggested values AND give example values.";
			}
			for (String suggestedValue : suggestedValues) {
				if (suggestedValue.trim().length() > annotation.maxLength()) {
					return "The maxStringLength constraint for a suggested value is not fulfilled by '" + suggestedValue + "'";
				}
				if (suggestedValue.trim().length() < annotation.minLength()) {
					return "The minStringLength constraint for a suggested value is not fulfilled by '" + suggestedValue + "'";
				}
			}
		}
		// The combination and mandatoryUnless checks run only when every check above has passed.
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	/**
	 * Removes surrounding double quotes from the value if the annotation requests it.
	 *
	 * @param valueToConfigure the value to process
	 * @param annotation the property information
	 * @return the value without surrounding quotes, or the unchanged value
	 */
	protected String removeQuotesIfNecessary(String valueToConfigure, StringProperty annotation) {
		// Null and whitespace-only values come back unchanged, so the checks below never call
		// startsWith on null. Quotes are looked for at the untrimmed ends, so a value with a
		// leading space keeps its quotes.
		if( StringUtils.isBlank(valueToConfigure) ) {
			return valueToConfigure;
		}

		// Strips exactly one surrounding pair, and only when both ends are quotes. For example,
		// "abc" with quotes becomes abc, and a bare two-quote value becomes the empty string. The
		// length > 1 test keeps a lone quote character from being both the start and the end.
		if (annotation.removeQuotes() && valueToConfigure.length() > 1
				&& valueToConfigure.startsWith("\"") && valueToConfigure.endsWith("\"")) {
			return valueToConfigure.substring(1, valueToConfigure.length() - 1);
		} else {
			return valueToConfigure;
		}

	}

}
