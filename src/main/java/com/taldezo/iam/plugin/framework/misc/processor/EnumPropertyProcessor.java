/*
 * Validates and applies plugin properties whose field is an enum, declared with EnumProperty, and
 * converts between configured strings and enum constants by constant name. validateConfiguration
 * first requires an enum field type and then reads the string through EnumPropertyValueReader. It
 * then checks the mandatory and default rules, checks that the default names a real constant, and
 * runs the cross-property constraints. applyConfiguration reads the string, falls back to the
 * annotation default, repeats the mandatory check, and sets the parsed constant into the field by
 * reflection. An unknown name becomes a PropertyConstraintViolationException that lists the valid
 * names. An empty string in defaultValue or mandatoryUnless means "not set", and an optional enum
 * property must have a default.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Processes {@link EnumProperty} annotations.
 *
 */
public final class EnumPropertyProcessor extends PropertyProcessor<Enum<?>> {

	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration,
			  ConfigurationEnvironment env, ConfigurationContext context, ValidationEnvironment validationEnv)
			  throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		// checkIsEnumType runs before the annotation null check, so a non-enum field fails with
		// PropertyConfigurationApplicationException even when it has no EnumProperty annotation.
		EnumProperty annotation = field.getAnnotation(EnumProperty.class);
		checkIsEnumType(field, pluginConfiguration, env, context);
		Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there"
				  + " is an annotation that can be handled by this property processor");
		String propertyName = field.getName();
		String configValue = EnumPropertyValueReader.stringValueFromConfig(pluginConfiguration, env, context, annotation, propertyName);

		checkIfMandatory(annotation, propertyName, configValue, pluginConfiguration, env, context);

		// The default is parsed even when a value is configured, so a default that names no
		// constant is caught at validation rather than only when it is first needed.
		assureDefaultValueIsValid(field, propertyName, pluginConfiguration, env, context);

		checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
	}

	private void checkMandatoryUnlessConstraints(EnumProperty annotation, String propertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws PropertyConstraintViolationException {

		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context,
			annotation.mandatoryUnless());
	}

	private void checkPropertyCombinations(EnumProperty annotation, String propertyName,
		PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
		throws PropertyConstraintViolationException {

		validatePropertyCombinations(propertyName, pluginConfiguration, env, context,
			annotation.notCombinableWith());
	}

	/**
	 * Turns the IllegalArgumentException from Enum.valueOf for an unknown default into a
	 * constraint violation that carries the property name and configuration context.
	 */
	private void assureDefaultValueIsValid(Field field, String propertyName, PluginConfiguration pluginConfiguration,
			  ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {
		try {
			assureDefaultValueIsValid(field);
		} catch (IllegalArgumentException e) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					  "The enum property (annotated with \"" + EnumProperty.class.getSimpleName() + "\" has an invalid default value (\""
					  + getAnnotation(field).defaultValue() + "\").", e);
		}
	}

	private void assureDefaultValueIsValid(Field f) {
		if (hasDefaultValue(getAnnotation(f))) {
			// Only the exception matters here and the parsed constant is discarded. The default is
			// trimmed and must then match a constant name exactly, including case.
			parseEnum((Class) f.getType(), getAnnotation(f).defaultValue());
		}
	}

	@Override
	public EnumProperty getAnnotation(Field f) {
		return EnumPropertyValueReader.annotationStatic(f);
	}

	private void checkIfMandatory(EnumProperty annotation, String propertyName, String configValue, PluginConfiguration
			  pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
			  throws ConfigurationException {
		if (!annotation.optional() && configValue == null) {
			throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
		}
		// An optional property without a default always fails here, whether or not a value is
		// configured. Example: optional with defaultValue "" throws; optional with defaultValue
		// "RED" passes.
		if (annotation.optional() && !hasDefaultValue(annotation)) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context, "The enum property (annotated with \""
					  + EnumProperty.class.getSimpleName() + "\") is optional but has no default.");
		}
	}

	@Override
	public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
			  ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");
		EnumProperty annotation = field.getAnnotation(EnumProperty.class);
		Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there"
				  + " is an annotation that can be handled by this property processor");
		String valueToConfigure = EnumPropertyValueReader.stringValueFromConfig(pluginConfiguration, env, context, annotation, field.getName());
		// Example: with no configured value and defaultValue "RED" the result is "RED". With no
		// default it stays null, and the check below fails for a mandatory field.
		if (valueToConfigure == null && hasDefaultValue(annotation)) {
			valueToConfigure = annotation.defaultValue();
		}
		// Repeated here because applyConfiguration does not rely on validateConfiguration having
		// run first.
		checkIfMandatory(annotation, field.getName(), valueToConfigure, pluginConfiguration, env, context);

		Class<? extends Enum<?>> enumType = (Class<? extends Enum<?>>) field.getType();
		try {
			// parseEnum returns null for a null or empty string, and that null is set into the
			// field. Whitespace around a name is trimmed, so " RED " matches RED.
			Enum<?> enumConstantToConfigure = parseEnum(enumType, valueToConfigure);
			field.set(plugin, enumConstantToConfigure);
		} catch (IllegalArgumentException e) {
			throw new PropertyConstraintViolationException(field.getName(), pluginConfiguration, env, context,
					  "The value \"" + valueToConfigure + "\" is not a valid enum constant" + ". Valid values are: "
					  + enumValuesAsString(enumType), e);
		} catch (IllegalAccessException e) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	private String enumValuesAsString(Class<? extends Enum<?>> type) {
		Objects.requireNonNull(type);
		StringBuilder res = new StringBuilder();
		for (Enum<?> e : type.getEnumConstants()) {
			res.append("\"").append(e.name()).append("\" ");
		}
		// Drops the trailing space after the last name: constants A and B give "A" "B".
		return res.toString().substring(0, res.length() - 1);
	}

	private void checkIsEnumType(Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			  ConfigurationContext context) throws PropertyConfigurationApplicationException {
		if (!field.getType().isEnum()) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context,
					  "Field is not an enum type.");
		}
	}

	/**
	 * The unchecked cast lets Enum.valueOf accept a wildcard enum class. An unknown name throws
	 * IllegalArgumentException, which callers translate into configuration errors.
	 */
	static private <T extends Enum<T>> T parseEnum(Class<? extends Enum<?>> enumClass, String valueToConfigure)
			  throws IllegalArgumentException {
		Objects.requireNonNull(enumClass, "enumClass is null");
		if (StringUtils.isEmpty(valueToConfigure)) {
			return null;
		}
		return Enum.valueOf((Class<T>) enumClass, valueToConfigure.trim());
	}

	private boolean hasDefaultValue(EnumProperty annotation) {
		// An empty defaultValue is the annotation's marker for "no default".
		return (!"".equals(annotation.defaultValue()));
	}

	@Override
	public boolean isMandatory(Field field) {
		return !getAnnotation(field).optional();
	}

	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		return propertyAnnotation.equals(EnumProperty.class);
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		if (!field.getType().isEnum()) {
			return "The field is not an enum type.";
		}
		try {
			// Parses the default first, so a default naming no constant is reported before the
			// optional-without-default rule.
			assureDefaultValueIsValid(field);
		} catch (IllegalArgumentException e) {
			return "The default value '" + getAnnotation(field).defaultValue() + "' cannot be converted to a Enum of "
					  + "type " + field.getType().getSimpleName();
		}
		// Example: optional with defaultValue "" fails; a mandatory field, or one with any
		// parseable default, passes.
		if (!isMandatoryOrHasDefaultValue(field)) {
			return "The field \"" + field.getType().getSimpleName() + "\" is optional but has no default value set. "
					  + "This is not allowed for enum properties.";
		}

		// Cross-field checks run last and take the plugin's other fields to resolve the
		// mandatoryUnless and notCombinableWith names.
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	private boolean isMandatoryOrHasDefaultValue(Field field) {
		return !getAnnotation(field).optional() || hasDefaultValue(getAnnotation(field));
	}

	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
		@NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
		@NonNull Optional<ConfigurationVariable> variable, Enum<?> value) {

		// translateFromModelToConfig stores the constant's name, or null for a null value.
		String configValue = (String) translateFromModelToConfig(value);
		config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
	}

	@Override
	public Object translateFromModelToConfig(Enum<?> modelValue) {
		if (modelValue != null) {
			return modelValue.name();
		}
		return null;
	}

	@Override
	public Enum<?> getDefaultValue(Field reflectedField) {
		EnumProperty prop = getAnnotation(reflectedField);
		final String stringValue = prop.defaultValue();
		// With no default the empty string reaches enumValueOf and yields null, matching
		// hasDefaultValue reporting false.
		return translateFromConfigToModel(reflectedField, stringValue);
	}

	@Override
	public Enum<?> translateFromConfigToModel(Field field, Object configValue) {
		if (configValue != null) {
			// Unlike parseEnum this does not trim, so the stored string must match a constant name
			// exactly.
			return enumValueOf(field.getType(), (String) configValue);
		}
		return null;
	}

	private Enum<?> enumValueOf(Class fieldType, String name) {
		// A non-enum field type or an empty name gives null instead of an exception; an unknown
		// non-empty name makes Enum.valueOf throw IllegalArgumentException.
		if (!fieldType.isEnum() || name.isEmpty()) {
			return null;
		}
		return Enum.valueOf(fieldType, name);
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
		// Same rule as the private overload: only a non-empty defaultValue counts as a default.
		return (!"".equals(getAnnotation(reflectedField).defaultValue()));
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
		return PropertyType.ENUM;
	}
}
