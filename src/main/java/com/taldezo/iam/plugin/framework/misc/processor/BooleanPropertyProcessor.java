/*
 * Validates and applies configuration for fields marked with BooleanProperty.
 * validateConfiguration parses the configured string, then runs the primitive-type, mandatory,
 * not-combinable-with and mandatory-unless checks, and throws the first violation it finds.
 * applyConfiguration parses the same string again, falls back to the annotation default when
 * nothing is configured, and writes the result into the plugin field. checkAnnotationConstraints
 * inspects only the annotation and field declaration, and setValueInConfiguration writes a model
 * value back in its string form. Throughout, an empty defaultValue means the property has no
 * default.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

/**
 * Field processor for fields annotated with {@link BooleanProperty @BooleanProperty}
 */
public final class BooleanPropertyProcessor extends PropertyProcessor<Boolean> {

	/**
	 * Each check throws a ConfigurationException subtype, so the first failing check in the order
	 * below ends validation. Parsing comes first, so a configured value the reader rejects fails
	 * before any constraint is looked at.
	 */
	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context,
			ValidationEnvironment validationEnv) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		BooleanProperty annotation = getAnnotation(field);
		// A field without a BooleanProperty annotation must not reach this point; a null
		// annotation becomes a NullPointerException carrying a usage hint.
		Objects.requireNonNull(annotation,
			"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");

		String propertyName = field.getName();

		Boolean configValue = BooleanPropertyValueReader.parseStringAsBooleanPropertyValue(
			pluginConfiguration.getSimplePropertyConfigurationValue(propertyName, env, context), propertyName, pluginConfiguration, env, context);

		// This check depends only on the field and its annotation, so a misdeclared field fails on
		// every validation, whether or not a value is configured.
		checkPrimitiveBooleanConstraints(field, pluginConfiguration, env, context);

		// Only the configured value counts here and the annotation default is not consulted, so a
		// non-optional property that declares a default still fails when configValue is null.
		checkIfMandatory(annotation, propertyName, configValue, pluginConfiguration, env, context);

		checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);

		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);

	}

	private void checkPropertyCombinations(BooleanProperty annotation, String propertyName, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
	}

	private void checkMandatoryUnlessConstraints(BooleanProperty annotation, String propertyName, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, annotation.mandatoryUnless());
	}

	private void checkPrimitiveBooleanConstraints(Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		if ( isPrimitiveBooleanConstraintViolated(field) ) {
			throw new PropertyConstraintViolationException(field.getName(), pluginConfiguration, env, context,
				"Cannot use \"boolean\" properties (primitive type) without default value on optional property. Wrong usage of annotation " +
					BooleanProperty.class.getSimpleName() + ".");
		}
	}

	/**
	 * True only for a primitive boolean field that is optional and has an empty defaultValue. For
	 * example, optional=true with defaultValue "" on a boolean field is a violation, while the
	 * same annotation on a Boolean field, or with defaultValue "false", is not. Such a field could
	 * end up with no value, and null cannot be stored in a primitive.
	 */
	private boolean isPrimitiveBooleanConstraintViolated(Field field) {
		return field.getType().isPrimitive() && getAnnotation(field).optional() && "".equals(getAnnotation(field).defaultValue());
	}

	private void checkIfMandatory(BooleanProperty annotation, String propertyName, Boolean configValue, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		if ( (!annotation.optional()) && (configValue == null) ) {
			throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
		}
	}

	/**
	 * Performs none of the constraint checks; those live only in validateConfiguration.
	 */
	@Override
	public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		BooleanProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation,
			"Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");

		Boolean valueToConfigure = BooleanPropertyValueReader.parseStringAsBooleanPropertyValue(
			pluginConfiguration.getSimplePropertyConfigurationValue(field.getName(), env, context), field.getName(), pluginConfiguration, env, context);

		// Not configured: fall back to the default value, if any
		if ( (valueToConfigure == null) && !("".equals(annotation.defaultValue())) ) {
			// The default is parsed by the same reader as configured values, and
			// checkAnnotationConstraints already rejects a default that canParse refuses.
			valueToConfigure = BooleanPropertyValueReader.parseStringAsBooleanPropertyValue(annotation.defaultValue(), field.getName(), pluginConfiguration,
				env, context);
		}

		try {
			// valueToConfigure is still null when neither a value nor a default exists. A Boolean
			// field then receives null, while Field.set on a primitive boolean throws
			// IllegalArgumentException. That exception is wrapped below, together with access
			// failures on a field that has not been made accessible.
			field.set(plugin, valueToConfigure);
		} catch ( IllegalArgumentException | IllegalAccessException e ) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	/**
	 * Parses with a throwaway configuration named dummy, under the common environment and default
	 * context, only to learn whether the reader accepts the string. Only a
	 * PropertyConstraintViolationException yields false; any other exception propagates.
	 */
	private static Boolean canParse(String stringRepresentation) {
		try {
			BooleanPropertyValueReader.parseStringAsBooleanPropertyValue(stringRepresentation, "dummy", new DefaultPluginConfiguration("dummy"),
				ConfigurationEnvironment.common(), ConfigurationContext.defaultContext());
			return true;
		} catch ( PropertyConstraintViolationException e ) {
			return false;
		}
	}

	@Override
	public BooleanProperty getAnnotation(Field field) {
		return BooleanPropertyValueReader.getBooleanAnnotation(field);
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		return propertyAnnotation.equals(BooleanProperty.class);
	}

	@Override
	public boolean isMandatory(Field field) {
		return !getAnnotation(field).optional();
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		String defaultValue = getAnnotation(field).defaultValue();
		// isAssignableFrom accepts boolean, Boolean and any supertype of Boolean. The checks run
		// in order, and the first failure returns its message.
		if ( !(field.getType().isAssignableFrom(boolean.class) || field.getType().isAssignableFrom(Boolean.class)) ) {
			return "@BooleanProperty annotations are for Boolean. Is not possible at a field of type: " + field.getType();
		}
		if ( isPrimitiveBooleanConstraintViolated(field) ) {
			return "For a primitive boolean either there is a default value or it is mandatory. Reason: there is no 'correct boolean' for 'no value configured'.";
		}

		if ( !canParse(defaultValue) ) {
			return "The default value cannot be parsed as a Boolean: " + defaultValue;
		}
		// The cross-field mandatoryUnless and notCombinableWith references are checked against the
		// plugin's other fields only after all local checks have passed.
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field, @NonNull ConfigurationEnvironment env,
			@NonNull ConfigurationContext context, @NonNull Optional<ConfigurationVariable> variable, Boolean value) {

		// The cast holds because translateFromModelToConfig returns either a String or null; a
		// null value is stored as a null configuration value alongside the given variable.
		String configValue = (String) translateFromModelToConfig(value);
		config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
	}

	@Override
	public Object translateFromModelToConfig(Boolean modelValue) {
		if ( modelValue != null ) {
			return modelValue.toString();
		} else {
			return null;
		}
	}

	@Override
	@Nullable
	public Boolean translateFromConfigToModel(Field field, Object configValue) {
		return BooleanPropertyValueReader.booleanTranslateFromConfigToModel(configValue);
	}

	@Override
	public String getDescription(Field field) {
		return getAnnotation(field).description();
	}

	@Override
	public Boolean getDefaultValue(Field reflectedField) {
		return BooleanPropertyValueReader.booleanDefaultValue(reflectedField);
	}

	@Override
	protected String getDisplayNameFromAnnotation(Field reflectedField) {
		return getAnnotation(reflectedField).displayName();
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		// An empty string marks the absence of a default, matching the test in applyConfiguration.
		return !"".equals(getAnnotation(reflectedField).defaultValue());
	}

	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		// An empty mandatoryUnless names no property, so the field is not conditionally mandatory.
		return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
	}

	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}

	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
	}

	@Override
	public PropertyType getPropertyType() {
		return PropertyType.BOOLEAN;
	}

}
