/*
 * Checks and applies integer configuration properties that an annotation declares on plugin
 * fields, using each field's name as the property key. validateConfiguration reads the raw value,
 * parses it to an Integer and runs its checks in a fixed order, stopping at the first exception.
 * applyConfiguration parses the same value again, falls back to the annotation default when
 * nothing is configured, and writes the result into the field by reflection.
 * checkAnnotationConstraints checks the annotation itself (field type, primitive default, example
 * range) without reading any configuration. Values pass between model and configuration as
 * unchanged strings, and the processor keeps no state of its own.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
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
 * The {@link FieldProcessor} for {@link IntegerProperty}s.
 */
public final class IntegerPropertyProcessor extends PropertyProcessor<String> {

    /**
     * Each check either returns or throws, so the first violation found is the only one reported.
     * For example, with minValue 1 and a configured "0", the parsed 0 passes the mandatory check
     * and then fails in checkMinValue with "Smallest allowed value is 1. Actual value is 0."
     */
    @Override
    public void validateConfiguration(Field field,
                                      PluginConfiguration pluginConfiguration,
                                      ConfigurationEnvironment env,
                                      ConfigurationContext context,
                                      ValidationEnvironment validationEnv) throws ConfigurationException {
        // env is not null-checked here; it is passed on as is to the reader and to every exception
        // built below.
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");
        IntegerProperty annotation = getAnnotation(field);
        // getAnnotation returns null for a field without the annotation, and this turns that into
        // a NullPointerException carrying a usage message.
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is"
                + " an annotation that can be handled by this property processor");

        String propertyName = field.getName();

        // A null result means "not configured". The mandatory check rejects it, and the min/max
        // checks skip it.
        Integer configValue = IntegerPropertyValueReader.parseStringAsInteger(pluginConfiguration.getSimplePropertyConfigurationValue(propertyName, env, context), propertyName, pluginConfiguration, env, context);

        // Misuse of the annotation on a primitive field is reported before any value-based check,
        // and the mandatory check runs before the range checks.
        checkPrimitiveIntConstraints(propertyName, field, pluginConfiguration, env, context);
        checkIfMandatory(annotation, propertyName, configValue, pluginConfiguration, env, context);
        checkMinValue(annotation, propertyName, configValue, pluginConfiguration, env, context);
        checkMaxValue(annotation, propertyName, configValue, pluginConfiguration, env, context);
        // The combination and mandatory-unless checks use only annotation names and the
        // configuration, not configValue, so they run whether or not a value was configured.
        checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
        checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
    }

    /**
     * Hands the annotation's notCombinableWith names to the inherited check, which compares them
     * against the configuration.
     */
    private void checkPropertyCombinations(IntegerProperty annotation, String propertyName, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
        validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
    }

    /**
     * Hands the annotation's mandatoryUnless name to the inherited check.
     */
    private void checkMandatoryUnlessConstraints(IntegerProperty annotation, String propertyName, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
        validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, annotation.mandatoryUnless());
    }

    private void checkPrimitiveIntConstraints(String propertyName,
                                              Field field,
                                              PluginConfiguration pluginConfiguration,
                                              ConfigurationEnvironment env,
                                              ConfigurationContext context) throws ConfigurationException {
        // A primitive int cannot hold null. An optional int without a default would have no
        // correct value to take when nothing is configured.
        if (isPrimitiveConstraintViolated(field)) {
            throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                    "Cannot use \"int\" properties (primitive type) without default value on optional property." +
                            " Wrong usage of annotation " + IntegerProperty.class.getSimpleName() + "."
            );
        }
    }

    /**
     * The default value is not consulted here, so a mandatory field that also has a default still
     * fails when nothing is configured. An optional field with a null value passes.
     */
    private void checkIfMandatory(IntegerProperty annotation,
                                  String propertyName,
                                  Integer configValue,
                                  PluginConfiguration pluginConfiguration,
                                  ConfigurationEnvironment env,
                                  ConfigurationContext context) throws ConfigurationException {
        if (!annotation.optional() && configValue == null) {
            throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
        }
    }

    private void checkMinValue(IntegerProperty annotation,
                               String propertyName,
                               Integer configValue,
                               PluginConfiguration pluginConfiguration,
                               ConfigurationEnvironment env,
                               ConfigurationContext context) throws PropertyConstraintViolationException {
        // Both bounds are inclusive. With minValue 1 and maxValue 10, the values 1 and 10 pass,
        // while 0 and 11 fail.
        if (configValue != null) {
            int minValue = annotation.minValue();
            if (configValue < minValue) {
                throw new PropertyConstraintViolationException(
                        propertyName, pluginConfiguration, env, context,
                        "Smallest allowed value is " + minValue + ". Actual value is " + configValue + "."
                );
            }
        }
    }

    /**
     * Mirrors checkMinValue. A null value skips both range checks, so an optional property left
     * unset is never range-checked.
     */
    private void checkMaxValue(IntegerProperty annotation,
                               String propertyName,
                               Integer configValue,
                               PluginConfiguration pluginConfiguration,
                               ConfigurationEnvironment env,
                               ConfigurationContext context) throws PropertyConstraintViolationException {
        if (configValue != null) {
            int maxValue = annotation.maxValue();
            if (configValue > maxValue) {
                throw new PropertyConstraintViolationException(
                        propertyName, pluginConfiguration, env, context,
                        "Largest allowed value is " + maxValue + ". Actual value is " + configValue + "."
                );
            }
        }
    }


    /**
     * None of the range or mandatory checks run here. The value is parsed afresh from the
     * configuration and written as is, so callers rely on validateConfiguration having run first.
     */
    @Override
    public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
                                   ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");
        IntegerProperty annotation = getAnnotation(field);
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");
        // The field name is used as the configuration key, the same as in validateConfiguration.
        Integer valueToConfigure = IntegerPropertyValueReader.parseStringAsInteger(pluginConfiguration.getSimplePropertyConfigurationValue(field.getName(), env, context), field.getName(), pluginConfiguration, env, context);
        // The annotation default is used only when no value is configured and the sentinel is not
        // set. Otherwise null is passed on. For a primitive int field, setting null throws
        // IllegalArgumentException, which is wrapped below. checkPrimitiveIntConstraints keeps
        // optional primitive fields from reaching that case.
        if (valueToConfigure == null && hasDefaultValue(annotation)) {
            valueToConfigure = annotation.defaultValue();
        }
        try {
            // For an int field, reflection unboxes the Integer, and for an Integer or wider field
            // it stores the object. No setAccessible call happens here, so an inaccessible field
            // raises IllegalAccessException, which is wrapped below.
            field.set(plugin, valueToConfigure);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
        }
    }

    // 2147483646 marks "no default value" in the annotation
    private boolean hasDefaultValue(IntegerProperty annotation) {
        // Compares against the sentinel constant, so any other int, including 0 or negative
        // values, counts as a real default.
        return AnnotationUtils.NULL_INT != annotation.defaultValue();
    }

    /**
     * Looks only at the optional flag and ignores both the default value and mandatoryUnless. A
     * field without the annotation causes a NullPointerException here.
     */
    @Override
    public boolean isMandatory(Field field) {
        return !getAnnotation(field).optional();
    }

    @Override
    public IntegerProperty getAnnotation(Field field) {
        return field.getAnnotation(IntegerProperty.class);
    }

    /**
     * Requires exact class equality, so only this one annotation type is handled.
     */
    @Override
    public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
        return propertyAnnotation.equals(IntegerProperty.class);
    }

    private boolean isPrimitiveConstraintViolated(Field field) {
        // True only for a primitive field that is optional and still carries the "no default"
        // sentinel. Mandatory primitives and primitives with a default are allowed.
        return field.getType().isPrimitive() && getAnnotation(field).optional() && getAnnotation(field).defaultValue() == AnnotationUtils.NULL_INT;
    }

    /**
     * Returns a message for the first problem found. For example, a long field is rejected because
     * neither long nor Long is assignable from int or Integer.
     */
    @Override
    public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
        // Accepts int, Integer and any supertype of Integer, such as Number or Object. Any other
        // field type is rejected.
        if (!field.getType().isAssignableFrom(int.class) && !field.getType().isAssignableFrom(Integer.class)) {
            return "@IntegerProperty annotations are for Integers. Is not possible at a field of type: " + field.getType();
        }
        if (isPrimitiveConstraintViolated(field)) {
            return "For a primitive number either there is a default value or it is mandatory. Reason: there is no 'correct number' for 'no number configured'.";
        }
        // Each example value must lie within [minValue, maxValue], both ends inclusive. An empty
        // example array always passes.
        if (exampleValuesNotInValidRange(field)) {
            return "At least one of the example values is not within the valid range.";
        }
        // Only when the three local checks pass does the result come from the inherited
        // cross-field check over the plugin's other fields.
        return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
    }

    /**
     * The bounds are read from the annotation on each iteration. With minValue 0, maxValue 5 and
     * examples {3, 7}, 3 passes and 7 returns true.
     */
    private boolean exampleValuesNotInValidRange(Field field) {
        IntegerProperty annotation = getAnnotation(field);
        int[] examples = annotation.exampleValues();
        for (int value : examples) {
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
        // The cast holds because translateFromModelToConfig returns its String argument unchanged.
        String configValue = (String) translateFromModelToConfig(value);
        // Stores the value as a simple property keyed by the field name, together with the
        // optional variable, for the given env and context.
        config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
    }

    @Override
    public String getDescription(Field field) {
        return getAnnotation(field).description();
    }

    /**
     * Identity conversion. A configValue that is not a String causes a ClassCastException.
     */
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
        // With no default this yields null instead of the string "null", because the fallback
        // argument is null.
        return Objects.toString(IntegerPropertyValueReader.defaultValueAsInteger(reflectedField), null);
    }

    @Override
    protected String getDisplayNameFromAnnotation(Field reflectedField) {
        return getAnnotation(reflectedField).displayName();
    }

    @Override
    public boolean hasDefaultValue(Field reflectedField) {
        // Uses the same sentinel as the private overload above, so the two must stay in sync.
        return getAnnotation(reflectedField).defaultValue() != AnnotationUtils.NULL_INT;
    }

    @Override
    protected boolean isMandatoryUnless(Field reflectedField) {
        // A non-empty mandatoryUnless name marks the field as conditionally mandatory, and
        // getMandatoryUnlessPropertyName below returns that same name.
        return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
    }

    @Override
    protected String getMandatoryUnlessPropertyName(Field reflectedField) {
        return getAnnotation(reflectedField).mandatoryUnless();
    }

    @Override
    protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
        // Copied into a new list, so callers get a list independent of the annotation's array.
        return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
    }

    /**
     * Tells callers this processor handles integer-typed properties.
     */
    @Override
    public PropertyType getPropertyType() {
        return PropertyType.INTEGER;
    }
}
