/*
 * Validates and applies a plugin configuration property whose annotated field holds a
 * java.io.File, while the configuration itself stores the path as a plain string.
 * validateConfiguration first checks that a non-optional value is present. When validating in the
 * current VM with a non-blank path, it resolves that path against the validation root and checks
 * the annotation's existence, access and file/directory constraints. It then checks the
 * not-combinable-with and mandatory-unless rules through the base-class helpers.
 * applyConfiguration reads the same string, falls back to the annotation's default when it is
 * blank, and sets a File or null on the plugin field.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The type parameter is String because both model and configuration values are path strings; the
 * translate methods below pass them through unchanged.
 */
public final class FilePropertyProcessor extends PropertyProcessor<String> {

    @Override
    public void validateConfiguration(Field field,
                                      PluginConfiguration pluginConfiguration,
                                      ConfigurationEnvironment env, ConfigurationContext context,
                                      ValidationEnvironment validationEnv) throws ConfigurationException {
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");

        FileProperty annotation = getAnnotation(field);
        // getAnnotation returns null for a field without @FileProperty, so this fails fast with a
        // usage message instead of a later NullPointerException.
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");
        String propertyName = field.getName();
        // The value is looked up by the Java field name, so renaming the field changes which
        // configuration key is read.
        String filePathString = pluginConfiguration.getSimplePropertyConfigurationValue(propertyName, env, context);

        // checkIfMandatory only rejects null, so an empty or blank string passes here and then
        // skips the file checks below.
        checkIfMandatory(annotation, propertyName, filePathString, pluginConfiguration, env, context);
        // Outside the CURRENT_VM environment the file-system checks are skipped entirely; only
        // presence, combination and mandatory-unless rules apply.
        if (validationEnv.environment() == Environment.CURRENT_VM
                && StringUtils.isNotBlank(filePathString)) {
            // Path.resolve joins a relative path to the root, e.g. root /opt/app with "conf/keys"
            // gives /opt/app/conf/keys, while an absolute value such as "/etc/keys" replaces the
            // root.
            checkFileConstraints(annotation, propertyName, validationEnv.rootDir().resolve(filePathString), pluginConfiguration, env, context);
        }
        checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
        checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
    }

    private void checkMandatoryUnlessConstraints(FileProperty annotation, String propertyName, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {
        validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, annotation.mandatoryUnless());
    }

    private void checkPropertyCombinations(FileProperty annotation, String propertyName, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {
        validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
    }

    private void checkIfMandatory(FileProperty annotation,
                                  String propertyName,
                                  String configValue,
                                  PluginConfiguration pluginConfiguration,
                                  ConfigurationEnvironment env,
                                  ConfigurationContext context) throws ConfigurationException {
        // Only the optional flag is consulted; a mandatory-unless property is handled separately
        // by checkMandatoryUnlessConstraints.
        if (!annotation.optional() && configValue == null) {
            throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
        }
    }

    private void checkFileConstraints(FileProperty annotation,
                                      String propertyName, Path file,
                                      PluginConfiguration pluginConfiguration,
                                      ConfigurationEnvironment env,
                                      ConfigurationContext context) throws ConfigurationException {
        File f = file.toFile();
        // Existence is checked first, so with assureExistence set a missing path reports "does not
        // exist" rather than a later access failure.
        if (annotation.assureExistence() && !f.exists()) {
            throw new PropertyConstraintViolationException(
                    propertyName, pluginConfiguration, env, context,
                    "File/directory \"" + f + "\" does not exist."
            );
        }
        // File.canRead returns false for a missing path, so assureReadable alone also rejects a
        // nonexistent file, just with the "not readable" message.
        if (annotation.assureReadable() && !f.canRead()) {
            throw new PropertyConstraintViolationException(
                    propertyName, pluginConfiguration, env, context,
                    "File/directory \"" + f + "\" is not readable."
            );
        }
        if (annotation.assureWritable() && !f.canWrite()) {
            throw new PropertyConstraintViolationException(
                    propertyName, pluginConfiguration, env, context,
                    "File/directory \"" + f + "\" is not writable."
            );
        }
        // The kind checks require the path to exist, so a missing path passes isDirectory and
        // isFile unless assureExistence is also set.
        if (annotation.isDirectory() && f.exists() && !f.isDirectory()) {
            throw new PropertyConstraintViolationException(
                    propertyName, pluginConfiguration, env, context,
                    "File/directory \"" + f + "\" is not a directory."
            );
        }
        if (annotation.isFile() && f.exists() && !f.isFile()) {
            throw new PropertyConstraintViolationException(
                    propertyName, pluginConfiguration, env, context,
                    "File/directory \"" + f + "\" is not a file."
            );
        }
    }

    @Override
    public void applyConfiguration(Object plugin,
                                   Field field,
                                   PluginConfiguration pluginConfiguration,
                                   ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");
        FileProperty annotation = getAnnotation(field);
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is an annotation that can be handled by this property processor");
        // Unlike validation, the path is not resolved against any root here; the raw string is
        // wrapped in a File as configured.
        String filePathString = pluginConfiguration.getSimplePropertyConfigurationValue(field.getName(), env, context);
        if (StringUtils.isBlank(filePathString)) {
            // If the default is also blank, the field is set to null below rather than to a File
            // for an empty path.
            filePathString = FilePropertyValueReader.defaultValueStatic(field);
        }
        try {
            field.set(plugin, StringUtils.isBlank(filePathString) ? null : new File(filePathString));
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection failures, such as a field that is not accessible or a value of the wrong
            // type, are wrapped with the property name and configuration context.
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
        }
    }

    @Override
    public boolean isMandatory(Field field) {
        // Only the optional flag decides this; any mandatoryUnless setting does not affect the
        // result.
        return !getAnnotation(field).optional();
    }

    @Override
    public FileProperty getAnnotation(Field field) {
        return FilePropertyValueReader.annotationStatic(field);
    }

    @Override
    public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
        // Matching uses exact class equality, so only @FileProperty itself is handled.
        return propertyAnnotation.equals(FileProperty.class);
    }

    @Override
    public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
        // isAssignableFrom accepts File or any supertype of it, e.g. a field of type Object passes
        // while a field of type String is rejected.
        if (!field.getType().isAssignableFrom(File.class)) {
            return "@FileProperty annotations are for java.io.Files. Is not possible at a field of type: " + field.getType();
        }
        // Once the type is acceptable, the remaining mandatoryUnless and notCombinableWith
        // cross-field checks decide the result.
        return checkAllConstraintsForMandatoryUnlessAndNotCombinableWithAnnotation(field, fieldsOfSamePlugin);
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
    public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
                                        @NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
                                        @NonNull Optional<ConfigurationVariable> variable, String value) {
        // The value is stored as given, and the optional variable is kept alongside it in the
        // SimplePropertyConfiguration.
        String configValue = (String) translateFromModelToConfig(value);
        config.setProperty(new SimplePropertyConfiguration(field.getName(), configValue, variable), env, context);
    }

    @Override
    public String getDescription(Field field) {
        return getAnnotation(field).description();
    }

    @Override
    public String getDefaultValue(Field reflectedField) {
        return FilePropertyValueReader.defaultValueStatic(reflectedField);
    }

    @Override
    protected String getDisplayNameFromAnnotation(Field reflectedField) {
        return getAnnotation(reflectedField).displayName();
    }

    @Override
    public boolean hasDefaultValue(Field reflectedField) {
        return !"".equals(getAnnotation(reflectedField).defaultValue());
    }

    @Override
    protected boolean isMandatoryUnless(Field reflectedField) {
        // An empty mandatoryUnless string means no such dependency is declared.
        return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
    }

    @Override
    protected String getMandatoryUnlessPropertyName(Field reflectedField) {
        return getAnnotation(reflectedField).mandatoryUnless();
    }

    @Override
    protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
        // Arrays.asList wraps the annotation's array in a fixed-size list, so callers cannot add
        // or remove entries.
        return Arrays.asList(getAnnotation(reflectedField).notCombinableWith());
    }

    @Override
    public PropertyType getPropertyType() {
        return PropertyType.FILE;
    }
}
