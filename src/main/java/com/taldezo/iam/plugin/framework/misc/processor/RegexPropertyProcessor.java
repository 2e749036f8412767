/*
 * Validates and applies plugin properties marked with RegexProperty: the configured text is read,
 * checked and compiled into a java.util.regex.Pattern that is written straight into the plugin's
 * field. validateConfiguration runs the mandatory, combination, mandatory-unless and syntax
 * checks, while applyConfiguration picks the configured value or the annotation default, works out
 * case sensitivity and sets the compiled pattern. Case sensitivity can be fixed by the annotation
 * or taken from a separate boolean property of the same plugin, resolved through
 * isMatchingCaseSensitive and isSensitiveByPlugin. The annotation itself is checked once by
 * checkAnnotationConstraints, and the model and config values are both the plain pattern string.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.RegexPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.taldezo.iam.plugin.framework.misc.properties.RegexHelper;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * The type argument is String because the model and config values are pattern text, even though
 * applyConfiguration stores a compiled Pattern (or null) in the field.
 */
public final class RegexPropertyProcessor extends PropertyProcessor<String> {

    @Override
    public void validateConfiguration(
            Field field,
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            ValidationEnvironment validationEnv) throws ConfigurationException {
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");

        // Every path that reads annotation attributes relies on the field carrying RegexProperty,
        // so a missing annotation fails here rather than deeper in.
        final RegexProperty annotation = getAnnotation(field);
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first"
                + " to ensure there is an annotation that can be handled by this property processor");

        final String propertyName = field.getName();
        final String configValue = RegexPropertyValueReader.valueFromConfig(pluginConfiguration, env, context,
                propertyName);
        // The three constraint checks run before the syntax check, so a missing or wrongly
        // combined property is reported even if its text would also be an invalid pattern.
        checkIfMandatory(annotation, propertyName, configValue, pluginConfiguration, env, context);
        checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
        checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
        // Blank values are not compiled: applyConfiguration turns them into a null pattern, so
        // there is nothing to reject.
        if (StringUtils.isNotBlank(configValue)) {
            checkPatternSyntax(configValue, propertyName, pluginConfiguration, env, context);
        }
    }

    private void checkPropertyCombinations(
            RegexProperty annotation,
            String propertyName,
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws ConfigurationException {
        validatePropertyCombinations(propertyName, pluginConfiguration, env, context,
                annotation.notCombinableWith());
    }

    private void checkMandatoryUnlessConstraints(
            RegexProperty annotation,
            String propertyName,
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context,
                annotation.mandatoryUnless());
    }

    private void checkIfMandatory(
            RegexProperty annotation,
            String propertyName,
            String configValue,
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        // Only a null value counts as missing; a configured value of "  " passes here and is then
        // skipped by the blank test in validateConfiguration.
        if (!annotation.optional() && configValue == null) {
            throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
        }
    }

    public static void checkPatternSyntax(
            String regexpPattern,
            String propertyName,
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws PropertyConstraintViolationException {
        // Compiled without flags, so this checks the text alone; any exception message from the
        // compiler is passed on in the violation text.
        try {
            Pattern.compile(regexpPattern);
        } catch (PatternSyntaxException e) {
            throw new PropertyConstraintViolationException(
                    propertyName,
                    config,
                    env,
                    context,
                    "Regular expression pattern not valid (" + e.getMessage() + ")",
                    e);
        }
    }

    @Override
    public void applyConfiguration(
            Object plugin,
            Field field,
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");

        RegexProperty annotation = getAnnotation(field);
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first"
                + " to ensure there is an annotation that can be handled by this property processor");

        String stringValueToConfigure = pluginConfiguration.getSimplePropertyConfigurationValue(field.getName(), env,
                context);
        // The default replaces only a null value; a configured blank string stays blank and leads
        // to a null pattern below.
        if (stringValueToConfigure == null && hasDefaultValue(field)) {
            stringValueToConfigure = annotation.defaultValue();
        }

        final boolean caseSensitive = isMatchingCaseSensitive(plugin.getClass(),
                annotation, field.getName(), pluginConfiguration, env, context);
        // The flags are built from the resolved case sensitivity plus the annotation's multi-line
        // and dot-all settings, and affect only the Pattern set on the field.
        final int flags = RegexHelper.flags(caseSensitive, annotation.isMultiLine(), annotation.useDotAll());

        try {
            // A blank value leaves the field null rather than compiling an empty pattern that
            // would match everywhere.
            final Pattern patternToConfigure = StringUtils.isBlank(stringValueToConfigure)
                    ? null : Pattern.compile(stringValueToConfigure, flags);
            // Throws IllegalArgumentException if the field's type cannot hold a Pattern, which
            // ends up as a PropertyConfigurationApplicationException below.
            field.set(plugin, patternToConfigure);
        } catch (PatternSyntaxException e) {
            throw new PropertyConstraintViolationException(
                    field.getName(),
                    pluginConfiguration,
                    env,
                    context,
                    "Invalid regular expression pattern \"" + stringValueToConfigure + "\".",
                    e);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env,
                    context, e);
        }
    }

    public static boolean isMatchingCaseSensitive(
            Class<?> pluginClass,
            RegexProperty annotation,
            String configPropertyName,
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        // Any selector other than CASE_INSENSITIVE and CONFIGURED_BY_PROPERTY falls through to
        // case-sensitive matching.
        if (RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE == annotation.caseSensitivity()) {
            return false;
        } else if (RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY == annotation.caseSensitivity()) {
            return isSensitiveByPlugin(pluginClass, annotation.caseSensitivityProperty(), configPropertyName,
                    pluginConfiguration, env, context);
        } else {
            return true;
        }
    }

    public static boolean isSensitiveByPlugin(
            Class<?> pluginClass,
            String caseSensitivityProperty,
            String patternPropertyName,
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context)
            throws ConfigurationException {
        Objects.requireNonNull(pluginClass, "pluginClass object null");
        Objects.requireNonNull(config, "config null");
        Objects.requireNonNull(context, "config context null");
        // Rejects a null or empty property name; checkAnnotationConstraints already refuses a
        // blank name when the selector is CONFIGURED_BY_PROPERTY.
        Validate.notEmpty(caseSensitivityProperty);

        // The boolean property is looked up by its own name in the same configuration, environment
        // and context as the pattern property.
        final String booleanString = config
                .getSimplePropertyConfigurationValue(caseSensitivityProperty, env, context);

        // With no configured value, the fallback is the default declared on the boolean field,
        // found in the plugin class or one of its parents.
        if (StringUtils.isBlank(booleanString)) {
            try {
                final Field field = PluginClassCache
                        .declaredFieldConsideringParents(pluginClass, caseSensitivityProperty);
                final BooleanProperty booleanAnnotation = field.getAnnotation(BooleanProperty.class);
                if (booleanAnnotation == null) {
                    // no annotation means there is no default value
                    return true;
                }
                final String defaultValueAsString = booleanAnnotation.defaultValue();
                if (StringUtils.isBlank(defaultValueAsString)) {
                    // if no default value was provided, REGEX matching case-sensitive is assumed as default
                    return true;
                }
                // There is a default value provided in the annotation. Just parse this value
                return Boolean.parseBoolean(defaultValueAsString);
            } catch (NoSuchFieldException | PluginClassLoadingException e) {
                // The error is raised against the pattern property, not the boolean one, because
                // it is the pattern that cannot be applied.
                throw new PropertyConfigurationApplicationException(patternPropertyName, config, env, context,
                        "Cannot determine case sensitivity of regular expression pattern: The field \""
                                + caseSensitivityProperty + "\" does not exist in class \"" + pluginClass.getName()
                                + "\".",
                        e);
            }
        }
        // A non-blank configured value goes through the shared boolean reader, so its rules for
        // invalid text apply here too.
        return BooleanPropertyValueReader
                .parseStringAsBooleanPropertyValue(booleanString, caseSensitivityProperty, config, env, context);
    }

    @Override
    public boolean isMandatory(Field field) {
        // Assumes the annotation is present; a field without RegexProperty causes a
        // NullPointerException here.
        return !getAnnotation(field).optional();
    }

    @Override
    public RegexProperty getAnnotation(Field field) {
        return RegexPropertyValueReader.annotationStatic(field);
    }

    @Override
    public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
        // Only the exact RegexProperty annotation type is accepted.
        return propertyAnnotation.equals(RegexProperty.class);
    }

    @Override
    public void setValueInConfiguration(
            @NonNull MutablePluginConfiguration config,
            @NonNull Field field,
            @NonNull ConfigurationEnvironment env,
            @NonNull ConfigurationContext context,
            @NonNull Optional<ConfigurationVariable> variable,
            String value) {
        // The value is stored as raw text and not compiled here; its syntax is checked later by
        // validateConfiguration.
        final String configValue = (String) translateFromModelToConfig(value);
        config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
    }

    @Override
    public String getDescription(Field field) {
        return getAnnotation(field).description();
    }

    @Override
    public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
        final RegexProperty annotation = getAnnotation(field);

        if (hasDefaultValue(field)) {
            // The default is trimmed before compiling, so leading or trailing spaces alone never
            // fail this check.
            final String defaultValue = annotation.defaultValue().trim();
            try {
                Pattern.compile(defaultValue);
            } catch (PatternSyntaxException e) {
                return "The default value \"" + defaultValue + "\" is not a valid regular expression.";
            }
        }

        // A missing name would otherwise only surface at apply time, when Validate.notEmpty in
        // isSensitiveByPlugin throws.
        if (annotation.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY) {
            final String caseSensitivityPropertyName = annotation.caseSensitivityProperty();
            if (StringUtils.isBlank(caseSensitivityPropertyName)) {
                return "If the \"caseSensitivity\" property is set to \""
                        + RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY.name()
                        + "\", the property \"caseSensitivityProperty\" MUST be defined"
                        + " and contain the name of a boolean property.";
            }
        }

        // Reached only when both regex-specific checks pass; a null result means the annotation is
        // acceptable.
        return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
    }

    @Override
    public String translateFromConfigToModel(Field field, Object configValue) {
        // Config and model values are the same pattern string, so both translations just pass the
        // value through.
        return (String) configValue;
    }

    @Override
    public Object translateFromModelToConfig(String modelValue) {
        return modelValue;
    }

    @Override
    public String getDefaultValue(Field reflectedField) {
        return RegexPropertyValueReader.defaultValueStatic(reflectedField);
    }

    @Override
    protected String getDisplayNameFromAnnotation(Field reflectedField) {
        return getAnnotation(reflectedField).displayName();
    }

    @Override
    public boolean hasDefaultValue(Field reflectedField) {
        // Any non-empty default counts, including one made only of spaces.
        return !"".equals(getAnnotation(reflectedField).defaultValue());
    }

    @Override
    protected boolean isMandatoryUnless(Field reflectedField) {
        // A non-empty name turns the property into one that is mandatory unless the named property
        // is set.
        return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
    }

    @Override
    protected String getMandatoryUnlessPropertyName(Field reflectedField) {
        return getAnnotation(reflectedField).mandatoryUnless();

    }

    @Override
    protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
        // Copies the annotation's array into a new mutable list, so callers can change it without
        // touching the annotation.
        return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
    }

    @Override
    public PropertyType getPropertyType() {
        return PropertyType.REGEX;
    }

}
