/*
 * Validates and applies plugin configuration properties of type double, declared with
 * DoubleProperty on a field. validateConfiguration reads the raw string stored under the field's
 * name, parses it through DoublePropertyValueReader, and then runs its checks in order: primitive
 * without default, mandatory, minimum, maximum, notCombinableWith and mandatoryUnless. Each check
 * fails with a configuration exception. applyConfiguration reads and parses the same value, falls
 * back to the annotation default when nothing is configured, and writes the result into the plugin
 * field by reflection. Model and configuration values are both strings and are passed through
 * unchanged, while getAnnotation must return non-null, so callers check isCapableOfHandling first.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.DoublePropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

/**
 * Processes {@link DoubleProperty} annotations for number fields.
 *
 */
public final class DoublePropertyProcessor extends PropertyProcessor<String> {

	/**
	 * Runs every check against the configured value without touching the plugin instance, and
	 * stops at the first violation it finds.
	 */
	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			  ConfigurationContext context, ValidationEnvironment validationEnv)
			  throws ConfigurationException {

		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");
		DoubleProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there"
				  + " is an annotation that can be handled by this property processor");
		String propertyName = field.getName();
		// The key is the Java field name, so renaming the field changes which configuration entry
		// is read. A null result is treated by the checks below as "not configured".
		Double configValue = DoublePropertyValueReader.parseStringAsDouble(pluginConfiguration.getSimplePropertyConfigurationValue(
				  propertyName, env, context), field.getName(), pluginConfiguration, env, context);

		// This runs before the value checks and does not look at the value, so a primitive
		// optional field without a default is reported as misuse of the annotation even when a
		// value is configured.
		checkPrimitiveDoubleConstraints(propertyName, field, pluginConfiguration, env, context);

		checkIfMandatory(annotation, propertyName, configValue, pluginConfiguration, env, context);

		// Minimum and maximum are checked only for a configured value, so an absent optional value
		// passes both.
		checkMinValue(annotation, propertyName, configValue, pluginConfiguration, env, context);
		checkMaxValue(annotation, propertyName, configValue, pluginConfiguration, env, context);

		checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
	}

	private void checkPropertyCombinations(DoubleProperty annotation, String propertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws PropertyConstraintViolationException {

		validatePropertyCombinations(propertyName, pluginConfiguration, env, context,
			annotation.notCombinableWith());
	}

	private void checkMandatoryUnlessConstraints(DoubleProperty annotation, String propertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws PropertyConstraintViolationException {

		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context,
			annotation.mandatoryUnless());

	}

	/**
	 * A primitive double cannot hold "no value", so an optional primitive field needs a default.
	 * The annotation signals a default by a defaultValue other than NaN.
	 */
	private void checkPrimitiveDoubleConstraints(String propertyName, Field field,
			  PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			  throws ConfigurationException {
		if (isPrimitiveConstraintViolated(field)) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env,
					  context, "Cannot use \"double\" properties (primitive type) without default value on optional property."
					  + " Wrong usage of annotation " + DoubleProperty.class.getSimpleName() + ".");
		}
	}

	private void checkIfMandatory(DoubleProperty annotation, String propertyName, Double configValue, PluginConfiguration
			  pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		// Only mandatory properties fail on a missing value. Optional ones get their default later
		// in applyConfiguration.
		if (!annotation.optional() && configValue == null) {
			throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
		}
	}

	private void checkMinValue(DoubleProperty annotation, String propertyName, Double configValue,
			  PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			  throws PropertyConstraintViolationException {

		if (configValue != null) {
			double minValue = annotation.minValue();
			// The comparison is strict and the bound is inclusive: with minValue 0.5, a value of
			// 0.5 passes and 0.2 throws.
			if (configValue < minValue) {
				throw new PropertyConstraintViolationException(propertyName,
						  pluginConfiguration, env, context, "Smallest allowed value is "
						  + minValue + ". Actual value is " + configValue + ".");
			}
		}
	}

	private void checkMaxValue(DoubleProperty annotation, String propertyName, Double configValue, PluginConfiguration
			  pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			  throws PropertyConstraintViolationException {

		if (configValue != null) {
			double maxValue = annotation.maxValue();
			// With maxValue 10, a value of 10 passes and 10.5 throws.
			if (configValue > maxValue) {
				throw new PropertyConstraintViolationException(propertyName,
						  pluginConfiguration, env, context, "Largest allowed value is "
						  + maxValue + ". Actual value is " + configValue + ".");
			}
		}
	}

	/**
	 * Reads the same value as validateConfiguration but does not repeat its range or mandatory
	 * checks. A missing value becomes the annotation default when there is one, and otherwise
	 * stays null.
	 */
	@Override
	public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
			  ConfigurationEnvironment env, ConfigurationContext context)
			  throws ConfigurationException {

		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");
		DoubleProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there"
				  + " is an annotation that can be handled by this property processor");
		Double valueToConfigure = DoublePropertyValueReader.parseStringAsDouble(pluginConfiguration.getSimplePropertyConfigurationValue(field
				  .getName(), env, context), field.getName(), pluginConfiguration, env, context);
		// NaN marks "no default" (see hasDefaultValue). Without a default, null is what gets
		// written.
		if (valueToConfigure == null && hasDefaultValue(annotation)) {
			valueToConfigure = annotation.defaultValue();
		}

		try {
			// Field.set unboxes a non-null Double into a primitive double field. Setting null into
			// a primitive field throws IllegalArgumentException, which is wrapped below.
			field.set(plugin, valueToConfigure);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	private boolean hasDefaultValue(DoubleProperty annotation) {
		// Because NaN is the "no default" marker, a default of NaN itself cannot be expressed.
		return !Double.isNaN(annotation.defaultValue());
	}

	@Override
	public DoubleProperty getAnnotation(Field field) {
		return DoublePropertyValueReader.annotationStatic(field);
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		return propertyAnnotation.equals(DoubleProperty.class);
	}

	@Override
	public boolean isMandatory(Field field) {
		return !getAnnotation(field).optional();
	}

	private boolean isPrimitiveConstraintViolated(Field field) {
		// Example: a primitive double marked optional with defaultValue NaN violates this. Making
		// it mandatory, using a Double field, or giving a default such as 1.0 clears it.
		return (field.getType().isPrimitive() && getAnnotation(field).optional()
				  && Double.isNaN(getAnnotation(field).defaultValue()));
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		// Passes when the field is a primitive double or its type can receive a Double.
		if (!field.getType().isAssignableFrom(double.class) && !field.getType().isAssignableFrom(Double.class)) {
			return "@DoubleProperty annotations are for Doubles. Is not possible at a field of type: " + field.getType();
		}
		if (isPrimitiveConstraintViolated(field)) {
			return "For a primitive number either there is a default value or it is mandatory."
					  + " Reason: there is no 'correct number' for 'no number configured'.";
		}
		// Example values must lie inside the inclusive range from minValue to maxValue: with min 0
		// and max 10, an example of 10.5 fails.
		if (exampleValuesNotInValidRange(field)) {
			return "At least one of the example values is not within the valid range.";
		}

		// Cross-field checks run last and take the plugin's other fields to resolve the
		// mandatoryUnless and notCombinableWith names.
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	private boolean exampleValuesNotInValidRange(Field field) {
		DoubleProperty annotation = getAnnotation(field);
		double[] examples = annotation.exampleValues();
		for (double value : examples) {
			if (value < annotation.minValue() || value > annotation.maxValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
		@NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
		@NonNull Optional<ConfigurationVariable> variable, String value) {

		// Model and configuration both use the string form, so the value is stored exactly as
		// given, without parsing.
		String configValue = (String) translateFromModelToConfig(value);
		config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
	}

	@Override
	public Object translateFromModelToConfig(String modelValue) {
		return modelValue;
	}

	@Override
	public String translateFromConfigToModel(Field field, Object configValue) {
		return (String) configValue;
	}

	@Override
	public String getDefaultValue(Field reflectedField) {
		// defaultValueAsDouble is null when there is no default, which yields a null string;
		// otherwise Double's text form is used, so 2.5 becomes "2.5".
		return Objects.toString(DoublePropertyValueReader.defaultValueAsDouble(reflectedField), null);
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
	public boolean hasDefaultValue(Field reflectedField) {
		return DoublePropertyValueReader.defaultValueAsDouble(reflectedField) != null;
	}

	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		// An empty mandatoryUnless name means the constraint is not set.
		return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
	}

	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}

	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		// Copied into a new ArrayList, so the returned list can be changed without touching the
		// annotation's array.
		return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
	}

	@Override
	public PropertyType getPropertyType() {
		return PropertyType.DOUBLE;
	}
}
