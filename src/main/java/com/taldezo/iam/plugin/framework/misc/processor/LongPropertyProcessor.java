/*
 * Validates and injects long-valued plugin properties declared with LongProperty on a field. At
 * validation time the raw string is read from the plugin configuration, parsed into a Long and run
 * through a fixed sequence of checks. At apply time the same string is parsed again, replaced by
 * the annotation default when absent, and written into the plugin field by reflection. Both the
 * model and the configuration representation are plain strings, so translating between them is
 * identity. Annotation metadata such as description, display name, default and cross-property
 * rules is looked up on the field anew for every call.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.LongPropertyValueReader;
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
 * Plugin property handler for {@link LongProperty}s.
 */
public final class LongPropertyProcessor extends PropertyProcessor<String> {

	/**
	 * The checks run in a fixed order and each throws on the first failure. Misuse of a primitive
	 * field is reported before a missing value, and a missing mandatory value is reported before
	 * range errors. A field without LongProperty fails fast at the annotation lookup.
	 */
	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context, ValidationEnvironment validationEnv)
			throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		LongProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first"
				+ " to ensure there is an annotation that can be handled by this property processor");

		String propertyName = field.getName();
		String value = pluginConfiguration.getSimplePropertyConfigurationValue(propertyName, env, context);
		// The checks below treat a null result as "no value configured": min and max are skipped
		// for it, and only checkIfMandatory reacts.
		Long configValue = LongPropertyValueReader.parseStringAsLong(value, propertyName, pluginConfiguration, env, context);

		checkPrimitiveLongConstraints(propertyName, field, pluginConfiguration, env, context);
		checkIfMandatory(annotation, propertyName, configValue, pluginConfiguration, env, context);
		checkMinValue(annotation, propertyName, configValue, pluginConfiguration, env, context);
		checkMaxValue(annotation, propertyName, configValue, pluginConfiguration, env, context);
		checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
		checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
	}

	private void checkMandatoryUnlessConstraints(LongProperty annotation, String propertyName,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConstraintViolationException {
		// An empty mandatoryUnless string is how the annotation expresses "no such rule" (see
		// isMandatoryUnless). Handling is left to the inherited
		// validateMandatoryUnlessConstraints.
		String mandatoryUnless = annotation.mandatoryUnless();
		validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, mandatoryUnless);
	}

	private void checkPropertyCombinations(LongProperty annotation, String propertyName,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConstraintViolationException {

		String[] notCombinableWithPropertyNames = annotation.notCombinableWith();
		validatePropertyCombinations(propertyName, pluginConfiguration, env, context,
				notCombinableWithPropertyNames);
	}

	private void checkPrimitiveLongConstraints(String propertyName, Field field,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		// Repeats the declaration-time rule from checkAnnotationConstraints, so a misannotated
		// field is still rejected whenever a configuration is validated.
		if (isPrimitiveConstraintViolated(field)) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					"Cannot use \"long\" properties (primitive type) without default value on optional property."
					+ " Wrong usage of annotation " + LongProperty.class.getSimpleName() + ".");
		}
	}

	private void checkIfMandatory(LongProperty annotation, String propertyName, Long configValue,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {

		// Optional properties may be null here. A mandatory property with no parsed value throws
		// MandatoryPropertyMissingException, and any default in the annotation is not consulted.
		if (!annotation.optional()) {
			if (configValue == null) {
				throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
			}
		}
	}

	private void checkMinValue(LongProperty annotation, String propertyName, Long value,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConstraintViolationException {

		if (value != null) {
			long minValue = annotation.minValue();
			// The bound is inclusive. With minValue 10, a value of 10 passes, while 9 throws with
			// "Smallest allowed value is 10. Actual value is 9.".
			if (value < minValue) {
				throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
						"Smallest allowed value is " + minValue + ". Actual value is " + value + ".");
			}
		}
	}

	private void checkMaxValue(LongProperty annotation, String propertyName, Long value,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConstraintViolationException {

		if (value != null) {
			long maxValue = annotation.maxValue();
			// The upper bound is inclusive in the same way: maxValue 100 accepts 100 and rejects
			// 101.
			if (value > maxValue) {
				throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
						"Largest allowed value is " + maxValue + ". Actual value is " + value + ".");
			}
		}
	}

	/**
	 * Parses independently of validateConfiguration, and no mandatory or range check happens here.
	 * Only the default fallback and the reflective write are done.
	 */
	@Override
	public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		Objects.requireNonNull(field, "field null");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(context, "context null");

		LongProperty annotation = getAnnotation(field);
		Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first"
				+ " to ensure there is an annotation that can be handled by this property processor");

		String value = pluginConfiguration.getSimplePropertyConfigurationValue(field.getName(), env, context);
		Long valueToConfigure = LongPropertyValueReader.parseStringAsLong(value, field.getName(), pluginConfiguration, env, context);
		// When no default is defined, null is kept and written as-is.
		if (valueToConfigure == null) {
			// Property value is blank => use default value (if defined)
			if (hasDefaultValue(annotation)) {
				valueToConfigure = annotation.defaultValue();
			}
		}
		try {
			// The boxed Long is unboxed for a primitive long field. A null left for a primitive
			// field makes Field.set throw IllegalArgumentException, which is wrapped below. For a
			// field that passed validation, the primitive and mandatory checks keep that case from
			// arising.
			field.set(plugin, valueToConfigure);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
		}
	}

	/**
	 * AnnotationUtils.NULL_LONG is the sentinel for "no default", and any other annotation value
	 * counts as a defined default.
	 */
	private boolean hasDefaultValue(LongProperty annotation) {
		return AnnotationUtils.NULL_LONG != annotation.defaultValue();
	}

	@Override
	public boolean isMandatory(Field field) {
		return !getAnnotation(field).optional();
	}

	@Override
	public LongProperty getAnnotation(Field field) {
		return getAnnotationStatic(field);
	}

	private static LongProperty getAnnotationStatic(Field field) {
		return field.getAnnotation(LongProperty.class);
	}

	/**
	 * This is an exact class match, so only LongProperty itself is accepted.
	 */
	@Override
	public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
		return propertyAnnotation.equals(LongProperty.class);
	}

	/**
	 * True only for a primitive field that is optional and has no default, because a primitive
	 * cannot represent "nothing configured".
	 */
	private boolean isPrimitiveConstraintViolated(Field field) {
		return field.getType().isPrimitive() && getAnnotation(field).optional()
				&& getAnnotation(field).defaultValue() == AnnotationUtils.NULL_LONG;
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		// The type test accepts long and any type that can hold a Long reference, that is Long and
		// its supertypes such as Number or Object. A field of type int fails both tests and gets
		// this message.
		if (!field.getType().isAssignableFrom(long.class) && !field.getType().isAssignableFrom(Long.class)) {
			return "@LongProperty annotations are for Longs. Is not possible at a field of type: "
					+ field.getType();
		}
		if (isPrimitiveConstraintViolated(field)) {
			return "For a primitive number either there is a default value or it is mandatory."
					+ " Reason: there is no 'correct number' for 'no number configured'.";
		}
		// Reached only when the type and primitive rules pass. The cross-property rules are then
		// checked by the inherited helper.
		return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
	}

	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config,
			@NonNull Field field,
			@NonNull ConfigurationEnvironment env,
			@NonNull ConfigurationContext context,
			@NonNull Optional<ConfigurationVariable> variable,
			String value) {
		// The string is stored unchanged because translateFromModelToConfig is identity. A null
		// value is passed through as a null configuration value.
		String configValue = (String) translateFromModelToConfig(value);
		config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
	}

	@Override
	public String getDescription(Field field) {
		return getAnnotation(field).description();
	}

	@Override
	public String translateFromConfigToModel(Field field, Object configValue) {
		return (String) configValue;
	}

	@Override
	public Object translateFromModelToConfig(String modelValue) {
		return modelValue;
	}

	@Override
	public String getDefaultValue(Field reflectedField) {
		// Objects.toString with a null fallback keeps "no default" as null instead of the text
		// "null". Otherwise the default is rendered as a decimal string, e.g. 30 becomes "30".
		return Objects.toString(LongPropertyValueReader.defaultValueAsLong(reflectedField), null);
	}

	@Override
	protected String getDisplayNameFromAnnotation(Field reflectedField) {
		return getAnnotation(reflectedField).displayName();
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		return getAnnotation(reflectedField).defaultValue() != AnnotationUtils.NULL_LONG;
	}

	@Override
	protected boolean isMandatoryUnless(Field reflectedField) {
		String mandatoryUnless = getAnnotation(reflectedField).mandatoryUnless();
		// An empty string from the annotation means the property has no mandatoryUnless rule.
		return !mandatoryUnless.isEmpty();
	}

	@Override
	protected String getMandatoryUnlessPropertyName(Field reflectedField) {
		return getAnnotation(reflectedField).mandatoryUnless();
	}

	@Override
	protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
		String[] notCombinableWithProperties = getAnnotation(reflectedField).notCombinableWith();
		// Returns a new mutable ArrayList built from the annotation's array.
		return Lists.newArrayList(notCombinableWithProperties);
	}

	@Override
	public PropertyType getPropertyType() {
		return PropertyType.LONG;
	}

}
