package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinBooleanPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinDoublePropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinEnumPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinFilePropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinIntegerPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinLongPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinPluginListPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinPluginMapPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinPluginPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinRegexListPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinRegexPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinStringListPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinStringPropertyRenderer;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PluginListPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PluginMapPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PluginPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyType;
import com.google.common.collect.ImmutableMap;
import com.vaadin.ui.UI;

import jakarta.annotation.Nullable;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An adapter which is used to bridge between the UI and a specific property
 * that is used to configure a plugin.
 * <p>
 * Such a configurable plugin property consists of a <i>field</i> in the
 * plugin class and in the {@link MutablePluginConfiguration configuration instance}.
 *
 * @param <T> the type of the property annotation, e.g. {@link StringProperty}
 */
public class PropertyAdapter<T extends Annotation> {

    // the builder keeps the insertion order, which determines the lookup order in findRenderer
    private static final Map<Class<? extends Annotation>, VaadinPropertyRenderer>
            RENDERERS =
            ImmutableMap.<Class<? extends Annotation>, VaadinPropertyRenderer>builder()
                    .put(StringProperty.class, new VaadinStringPropertyRenderer())
                    .put(StringListProperty.class, new VaadinStringListPropertyRenderer())
                    .put(RegexProperty.class, new VaadinRegexPropertyRenderer())
                    .put(RegexListProperty.class, new VaadinRegexListPropertyRenderer())
                    .put(IntegerProperty.class, new VaadinIntegerPropertyRenderer())
                    .put(LongProperty.class, new VaadinLongPropertyRenderer())
                    .put(DoubleProperty.class, new VaadinDoublePropertyRenderer())
                    .put(BooleanProperty.class, new VaadinBooleanPropertyRenderer())
                    .put(EnumProperty.class, new VaadinEnumPropertyRenderer())
                    .put(FileProperty.class, new VaadinFilePropertyRenderer())
                    .put(PluginProperty.class, new VaadinPluginPropertyRenderer())
                    .put(PluginListProperty.class, new VaadinPluginListPropertyRenderer())
                    .put(PluginMapProperty.class, new VaadinPluginMapPropertyRenderer()).build();

    private final Field configField;
    private final PropertyProcessor propertyProcessor;
    private final MutablePluginConfiguration pluginConfiguration;
    private final ConfigurationEnvironment environment;
    private final ConfigurationContext configurationContext;
    private final VaadinPropertyRenderer propertyRenderer;
    /**
     * Set once by determineModelType during construction.
     */
    private Class<?> configFieldType;

    /**
     * Create a new property adapter.
     *
     * @param configField          the property field
     * @param propertyProcessor    the associated {@link PropertyProcessor}
     * @param pluginConfiguration  the mutable plugin configuration which defines the value to be adapted
     * @param environment          the environment for which the property configuration is made editable
     * @param configurationContext the context
     */
    public PropertyAdapter(Field configField, PropertyProcessor propertyProcessor,
            MutablePluginConfiguration pluginConfiguration,
            ConfigurationEnvironment environment, ConfigurationContext configurationContext) {
        this.configField = configField;
        this.propertyProcessor = propertyProcessor;
        this.pluginConfiguration = pluginConfiguration;
        this.environment = environment;
        this.configurationContext = configurationContext;
        // The model type does not depend on the renderer. An annotation without a renderer makes
        // the whole constructor throw.
        determineModelType(configField);
        propertyRenderer = findRenderer(configField, propertyProcessor);
    }

    /**
     * Examples: int becomes String, boolean becomes Boolean, Integer and File become String, and
     * List stays List.
     */
    private void determineModelType(Field field) {
        if (field.getType().isPrimitive()) {
            // convert primitive types to their equivalent Java class type
            configFieldType = convertPrimitiveType(field.getType());
        } else {
            // Pattern, Number and File types are converted to String,
            // all other types are kept
            configFieldType = convertTypeToString(field.getType());
        }
    }

    /**
     * Helper method to find the corresponding renderer for a given field.
     *
     * @param field          the field for which to find the renderer
     * @param propertyProcessor the field processor
     * @return the corresponding renderer
     * @throws IllegalStateException if no renderer exists for the given field
     */
    private VaadinPropertyRenderer findRenderer(Field field,
            FieldProcessor propertyProcessor) {
        Annotation annotation = propertyProcessor.getAnnotation(field);
        for (Map.Entry<Class<? extends Annotation>, VaadinPropertyRenderer> entry : RENDERERS.entrySet()) {
            Class<? extends Annotation> annotationClass = entry.getKey();
            // Annotation instances are runtime proxies implementing the annotation interface, so
            // the test is assignability, not class equality. The first matching entry in map order
            // is returned.
            if (annotationClass.isAssignableFrom(annotation.getClass())) {
                return entry.getValue();
            }
        }
        // Reached for any annotation type missing from RENDERERS.
        throw new IllegalStateException("unknown field type '"
                + field.getType().getName() + "' with annotation '"
                + annotation.annotationType() + "'");
    }

    /**
     * Check if this property is mandatory, i.e. must have a value.
     *
     * @return true if this property is mandatory
     */
    public final boolean isMandatory() {
        return propertyProcessor.isMandatory(configField);
    }

    private String renderValidatonErrorMessage(PropertyConfigurationException e) {
        return e.getPropertyNames() + ": " + e.getDescription();
    }

    /**
     * Get the status of the value of this property for the configuration/environment/context triple.
     *
     * @return the status
     */
    public ConfigurableProperty.ValueStatus getValueStatus() {
        // The order decides the status when several checks hold. Any inheritance wins over local
        // definitions, so a property with a local entry under a parent still reports
        // INHERITED_FROM_PARENT. UNDEFINED is checked last.
        if (isInheritedFromParent()) {
            return ConfigurableProperty.ValueStatus.INHERITED_FROM_PARENT;

        } else if (isInheritedFromCommonEnvironment()) {
            return ConfigurableProperty.ValueStatus.INHERITED_FROM_COMMON_ENVIRONMENT;

        } else if (isInheritedFromDefaultContext()) {
            return ConfigurableProperty.ValueStatus.INHERITED_FROM_DEFAULTCONTEXT;

        } else if (isDefinedLocally()) {
            // defined locally, neither inherited nor default value
            return ConfigurableProperty.ValueStatus.DEFINED_LOCALLY;

        } else if (isDefaultDefinedLocally()) {
            return ConfigurableProperty.ValueStatus.DEFAULT_DEFINED_LOCALLY;

        } else if (isValueFromDefault()) {
            return ConfigurableProperty.ValueStatus.DEFAULT;

        } else if (isUndefined()) {
            return ConfigurableProperty.ValueStatus.UNDEFINED;

        } else {
            throw new IllegalStateException(String.format("Configuration field '%s' has an unknown status.", configField.getName()));
        }
    }

    /**
     * Check whether the property value is defined locally for the configuration/environment/context triple.
     * i.e. the triple contains a {@link PropertyConfiguration} for the property
     *
     * @return true if defined locally
     */
    private boolean isDefinedLocally() {
        if (getPropertyType() == PropertyType.PLUGIN) {
            // A plugin property counts as local if it has an entry holding a real, non-synthetic
            // value, or an empty entry with neither default nor global reference. An explicit
            // empty entry pointing at a global reference also counts.
            return ((hasProperty() && (hasPropertyValue() || !hasDefaultValue() && !isGlobal()) && !isSyntheticPluginProperty()))
                    || isLocalGlobalReference();
        } else {
            return hasProperty() && (hasPropertyValue() || !hasDefaultValue());
        }
    }

    private boolean isLocalGlobalReference() {
        // A local entry without a value on a global plugin property marks the global reference as
        // the explicit choice.
        return isPropertyDefinedLocallyInEnvironmentAndContext() && !hasPropertyValue() && isGlobal();
    }

    /**
     * Checks if the property is defined locally for the current environment and context.
     *
     * @return true if locally defined in current context.
     */
    public boolean isPropertyDefinedLocallyInEnvironmentAndContext() {
        return pluginConfiguration.isPropertyDefinedLocallyInEnvironmentAndContext(configField.getName(), environment, configurationContext);
    }

    /**
     * Check if the default value for this property for this configuration/environment/context triple
     * is explicitly defined in the property.
     *
     * @return true if the default value is explicitly defined for this triple
     */
    private boolean isDefaultDefinedLocally() {
        if (getPropertyType() == PropertyType.PLUGIN) {
            // A synthetic plugin value counts as a locally defined default only where the property
            // can inherit.
            return ((hasInheritance() && isSyntheticPluginProperty()));
        } else {
            // A local entry without a value falls back to the annotation default.
            return hasProperty() && !hasPropertyValue() && hasDefaultValue();
        }
    }

    /**
     * Check if the property value is set for this configuration/environment/context and comes from
     * the default values.
     *
     * @return true if value comes from default values
     */
    public boolean isValueFromDefault() {
        if (getPropertyType() == PropertyType.PLUGIN) {
            // For plugin properties, a synthetic plugin configuration stands for the default
            // value.
            return (isSyntheticPluginProperty());
        } else {
            // A non-plugin property shows its default only when it has no local value and inherits
            // nothing.
            return (((!hasProperty() || !hasPropertyValue()) && hasDefaultValue() && !isInherited()));
        }
    }

    /**
     * Check if the property value is set for this configuration/environment/context and comes from
     * the global references for linked field.
     *
     * @return true if value comes from global values
     */
    public boolean isValueFromGlobalReference() {
        return (getPropertyType() == PropertyType.PLUGIN && (!hasProperty() || !hasPropertyValue()) && isGlobal());
    }

    private boolean isSyntheticPluginProperty() {
        // Assumes the value of a PLUGIN property is always a MutablePluginConfiguration.
        return (getPropertyType() == PropertyType.PLUGIN) && hasProperty() && hasPropertyValue() && ((MutablePluginConfiguration) getPropertyConfiguration().getValue()).isSynthetic();
    }

    /*
     * Check if this property field has a plugin propertyConfiguration.
     *
     * @return true if a plugin property is set for this property field, false otherwise
     */
    private boolean hasProperty() {
        return getPropertyConfiguration() != null;
    }

    private boolean hasPropertyValue() {
        // Callers must check hasProperty() first; getPropertyConfiguration() returns null when the
        // triple has no entry.
        return (getPropertyConfiguration().getValue() != null);
    }

    /**
     * Check if a variable is defined for the property value.
     *
     * @return true if the property has a variable
     */
    public boolean hasVariable() {
        // False rather than an error when the triple has no entry.
        return hasProperty() && getPropertyConfiguration().hasVariable();
    }

    /**
     * Get the variable defined for the property value, if any.
     *
     * @return the variable defined for the property value
     */
    public Optional<ConfigurationVariable> getVariable() {
        // Empty when there is no entry or no variable.
        return Optional.ofNullable(getPropertyConfiguration())
                .flatMap(PropertyConfiguration::getVariable);
    }

    /**
     * Set the variable for the property value.
     *
     * @param variable the variable for the property value.
     */
    public void setVariable(ConfigurationVariable variable) {
        // Requires an existing entry for this triple.
        getPropertyConfiguration().setVariable(variable);
    }

    /**
     * Unset the variable for this property.
     */
    public void unsetVariable() {
        // Requires an existing entry for this triple.
        getPropertyConfiguration().unsetVariable();
    }

    /**
     * Check if the value of the property for this configuration/environment/context is
     * inherited from the parent configuration.
     *
     * @return whether the property value is inherited from the parent configuration.
     */
    private boolean isInheritedFromParent() {
        if (!pluginConfiguration.hasParentConfiguration()) {
            return false;
        }
        // There is a parent -> if it has the value, this value is inherited
        // or if it does not have the value, then it also inherits the parent value
        return (pluginConfiguration.isPropertyConfigurationFromAncestor(configField.getName(), environment, configurationContext)
                || !hasProperty());
    }

    /**
     * Check if the value of the property for this configuration/environment/context is inherited from the
     * common environment.
     *
     * @return if the property value is inherited from the common environment.
     */
    private boolean isInheritedFromCommonEnvironment() {
        if (environment.isCommonEnvironment()) {
            return false;
        }
        // Outside the common environment, the absence of a local entry always counts as inherited
        // from the common environment.
        if (!hasProperty()) {
            return true;
        }
        // Inherited only if the property is missing in this environment but present in the common
        // one for the same context.
        return !pluginConfiguration.isPropertyDefinedForEnvironmentAndContext(configField.getName(), environment, configurationContext) &&
                pluginConfiguration.isPropertyDefinedForEnvironmentAndContext(configField.getName(), ConfigurationEnvironment.common(), configurationContext);
    }

    /**
     * Check if the value (or absence of value) of the property for this configuration/environment/context
     * comes from the default context, i.e. is inherited.
     *
     * @return true if the value/absence of value is inherited from
     * the default context
     */
    private boolean isInheritedFromDefaultContext() {
        if (configurationContext.isDefaultContext()) {
            return false;
        }
        // Outside the default context, missing context data or a missing entry counts as
        // inheriting from the default context.
        return !pluginConfiguration.isPropertyDefinedForContext(
                configField.getName(),
                environment,
                configurationContext) || !hasProperty();
    }

    /**
     * Check if the property is undefined for this
     * configuration/environment/context triple.
     *
     * @return true if the property of this property key is not set and
     * does not inherit a value
     */
    private boolean isUndefined() {
        if (getPropertyType() == PropertyType.PLUGIN) {
            // A plugin property that only points at a global reference and inherits nothing is
            // reported as undefined.
            return (!isInherited() && (!hasProperty() || isGlobal()));
        } else {
            return !hasProperty() && !isInherited();
        }
    }

    private boolean isGlobal() {
        // Every caller reaches this only when the property type is PLUGIN.
        return PluginPropertyValueReader.hasGlobalReference(getAnnotation(PluginProperty.class));
    }

    /**
     * Check if the value of the property for this configuration/environment/context is inherited i.e either from the
     * parent, the common environment, or the default context.
     *
     * @return if the property value is inherited
     */
    boolean isInherited() {
        // Short-circuits in the order parent, environment, context, matching the precedence in
        // getValueStatus.
        return isInheritedFromParent() ||
                isInheritedFromCommonEnvironment() ||
                isInheritedFromDefaultContext();
    }

    /**
     * Set the value for this property field, i.e. the property of this
     * configuration/environment/context triple.
     * <p>
     * An empty value is stored as {@code null} if the property can inherit a value,
     * otherwise the property is removed.
     *
     * @param newValue the new value
     */
    public void setValue(Object newValue) {
        // Emptiness goes by toString(). "" and null are empty, but an empty list renders as "[]"
        // and is stored as a value.
        if (isEmptyValue(newValue)) {
            // Where a value could be inherited, a local entry with null is kept. Without
            // inheritance, the entry is dropped.
            if (hasInheritance()) {
                setValueInConfiguration(null);
            } else {
                // If there is a value for the property, remove it
                removeProperty();
            }
        } else {
            setValueInConfiguration(newValue);
        }
    }

    // Check if the value is empty or not set
    private boolean isEmptyValue(Object newValue) {
        return newValue == null || newValue.toString().isEmpty();
    }

    /**
     * Check if the property can inherit a value, i.e. the context is not the default context,
     * the environment is not the common environment, or the configuration has a parent.
     *
     * @return true if the property can inherit a value, false otherwise
     */
    boolean hasInheritance() {
        // False only for the default context in the common environment without a parent
        // configuration.
        return !configurationContext.isDefaultContext()
                || !environment.isCommonEnvironment()
                || pluginConfiguration.hasParentConfiguration();
    }

    /**
     * Set the given value of this property implied by this configuration/environment/context triple.
     *
     * @param newValue the new value.
     * @throws FailureException if the value violates a property constraint.
     */
    public void setValueInConfiguration(Object newValue) {
        try {
            // The current variable, if any, is passed along with the new value.
            propertyProcessor.setValueInConfiguration(pluginConfiguration, configField, environment, configurationContext, getVariable(), newValue);
        } catch (PropertyConstraintViolationException e) {
            // Constraint violations reach the UI as a FailureException, with the property names in
            // front of the description.
            throw new FailureException(renderValidatonErrorMessage(e));
        }
    }

    /**
     * Get the value configured for this property with this configuration/environment/context triple.
     * <p>
     * Note: This does not take into account the default value associated with the property type
     *
     * @return an {@code Optional} containing the value or empty if not present.
     */
    public Optional<Object> getValue() {
        PropertyConfiguration propertyConfiguration = getPropertyConfiguration();
        if (propertyConfiguration != null) {
            // The password processor translates the whole PropertyConfiguration; all other
            // processors translate only its value.
            if (propertyProcessor instanceof PasswordPropertyProcessor)
                return Optional.ofNullable(propertyProcessor.translateFromConfigToModel(configField, propertyConfiguration));

            return Optional.ofNullable(propertyProcessor.translateFromConfigToModel(configField, propertyConfiguration.getValue()));
        }
        return Optional.empty();
    }

    private PropertyConfiguration getPropertyConfiguration() {
        return pluginConfiguration.getPropertyConfiguration(configField.getName(), environment, configurationContext);
    }

    /**
     * Get the default value of this property; for plugin properties, the global plugin configuration.
     *
     * @return the default value
     */
    public Optional<?> getDefaultValue() {
        if (getPropertyType() == PropertyType.PLUGIN) {
            // For plugin properties the default is the global plugin configuration for the
            // environment, not the annotation's default class. This assumes PLUGIN properties
            // always use a PluginPropertyProcessor.
            return ((PluginPropertyProcessor) propertyProcessor).
                    getGlobalPluginConfig(pluginConfiguration, configField, environment);
        } else {
            return Optional.ofNullable(propertyProcessor.getDefaultValue(configField));
        }
    }

    /**
     * If this property is a plugin property, get the Plugin class defined as {@link PluginProperty#defaultValue()} in the
     * annotation.
     *
     * @return the default plugin class, or null if this is not a plugin property
     */
    @Nullable
    Class<?> getDefaultValueOnAnnotation() {
        if (getPropertyType() == PropertyType.PLUGIN) {
            // Same PluginPropertyProcessor assumption as getDefaultValue.
            return ((PluginPropertyProcessor) propertyProcessor).getAnnotation(configField).defaultValue();
        } else {
            return null;
        }
    }

    /**
     * Check if the plugin default value is defined in the annotation of this {@link PluginProperty} field.
     *
     * @return true if a default value is known.
     */
    boolean hasDefaultValueOnPluginPropertyAnnotation() {
        Class<?> annotationDefaultValue = getDefaultValueOnAnnotation();
        // Object.class in the annotation means no default, so it yields false.
        return annotationDefaultValue != null && !Object.class.equals(annotationDefaultValue);
    }

    /**
     * Check if a default value is defined in the property annotation.
     *
     * @return true if a default value is known.
     */
    public boolean hasDefaultValue() {
        return propertyProcessor.hasDefaultValue(configField);
    }

    /**
     * Remove the property associated with this property field in the associated
     * plugin configuration.
     */
    public void removeProperty() {
        pluginConfiguration.removeProperty(configField.getName(), environment, configurationContext);
    }

    /**
     * Get the property annotation of the field.
     *
     * @param annotationType annotation type to search for
     * @param <U>            the annotation type
     * @return the corresponding annotation, if present
     */
    public <U extends Annotation> U getAnnotation(Class<U> annotationType) {
        return configField.getAnnotation(annotationType);
    }

    /**
     * Get the property annotation, expected to be present on the field.
     *
     * @return the corresponding annotation, if present
     */
    public T getFieldAnnotation() {
        // Unchecked cast. T must match the annotation the processor reports, or the caller gets a
        // ClassCastException.
        return (T) propertyProcessor.getAnnotation(configField);
    }

    /**
     * Get the config field name.
     *
     * @return the config field name
     */
    public String getConfigPropertyName() {
        return configField.getName();
    }

    /**
     * @return if this is a plugin property (PluginProperty, PluginListProperty, PluginMapProperty)
     */
    boolean isPluginProperty() {
        // Covers all three plugin kinds, unlike the status checks, which test PLUGIN only.
        return getPropertyType() == PropertyType.PLUGIN
                || getPropertyType() == PropertyType.PLUGIN_LIST
                || getPropertyType() == PropertyType.PLUGIN_MAP;
    }

    private PropertyType getPropertyType() {
        return propertyProcessor.getPropertyType();
    }

    /**
     * Get the class of the configured field.
     *
     * @return the type of the property model
     */
    public Class<?> getConfigFieldType() {
        return configFieldType;
    }

    /**
     * Get the property display name as configured in the property annotation.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return propertyProcessor.getDisplayName(configField);
    }

    /**
     * Get the property name (the field name).
     *
     * @return the name
     */
    public String getPropertyName() {
        return configField.getName();
    }

    /**
     * Get the license tags required for this property.
     *
     * @return the tags. If no license is required, an empty set is returned.
     */
    public Set<String> getRequiredLicenseTags() {
        // Depends on the current Vaadin UI, see getLicenseManager.
        return getLicenseManager().getRequiredTagsForProperty(
                pluginConfiguration.getPluginClassName(), configField.getName());
    }

    public com.vaadin.v7.ui.Field<?> createField() {
        return propertyRenderer.createField(this);
    }

    /**
     * Check if this property belongs to the given configuration and context and is one of the given properties.
     *
     * @param pc            the PC to check for equality
     * @param cc            the context to check for equality
     * @param propertyNames the property names to check against
     * @return true if pc/context match with the given ones and the property name is contained
     */
    public boolean isSameConfigurationProperty(MutablePluginConfiguration pc,
            ConfigurationContext cc, List<String> propertyNames) {
        // Configuration and context are compared with equals, not identity.
        return pluginConfiguration.equals(pc)
                && configurationContext.equals(cc)
                && propertyNames.contains(getConfigPropertyName());
    }

    /**
     * Get the element type that is a part of the collection configured via
     * this property.
     *
     * @return the element type
     */
    public Class<?> getCollectionElementType() {
        return PluginListPropertyProcessor.getListElementType(configField);
    }

    /**
     * Get the element type that is a part of the map configured via
     * this property.
     *
     * @return the element type
     */
    public Class<?> getMapElementType() {
        return PluginMapPropertyProcessor.getMapElementValueType(configField);
    }

    /**
     * Get the plugin configuration associated with this property.
     *
     * @return the plugin configuration.
     */
    public MutablePluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    /**
     * Get the plugin class used by the associated plugin configuration
     *
     * @return the plugin class.
     */
    public Optional<Class<?>> getPluginClass() {
        try {
            // A plugin class that fails to initialize yields an empty Optional instead of an
            // exception.
            return Optional.ofNullable(pluginConfiguration.getPluginClass());
        } catch (InitializeException e) {
            return Optional.empty();
        }
    }

    /**
     * Get the context for which this adapter provides access to a property.
     *
     * @return the configuration context
     */
    public ConfigurationContext getConfigurationContext() {
        return configurationContext;
    }

    /**
     * Get the environment for which this adapter
     * provides access to a property.
     *
     * @return the environment
     */
    public ConfigurationEnvironment getConfigurationEnvironment() {
        return environment;
    }

    /**
     * Convert Pattern, Number and File types to String; other types are returned unchanged.
     *
     * @param type type of the field
     * @return new type based on the old one.
     */
    private Class<?> convertTypeToString(Class<?> type) {
        // Examples: Long, Integer and File become String, Pattern becomes String, and List or
        // Boolean stay unchanged.
        if (Pattern.class.isAssignableFrom(type)) {
            type = String.class;
        } else if (Number.class.isAssignableFrom(type)) {
            type = String.class;
        } else if (File.class.isAssignableFrom(type)) {
            type = String.class;
        }

        return type;
    }

    /**
     * Convert a primitive type to the model type: boolean and char to their wrapper classes,
     * the other primitive types to String.
     *
     * @param type primitive type of the field
     * @return the model type for the primitive type
     */
    private static Class<?> convertPrimitiveType(Class<?> type) {
        // Only boolean and char keep a wrapper type; all numeric primitives are edited as String.
        if (type.equals(boolean.class)) {
            type = Boolean.class;
        } else if (type.equals(int.class)) {
            type = String.class;
        } else if (type.equals(float.class)) {
            type = String.class;
        } else if (type.equals(double.class)) {
            type = String.class;
        } else if (type.equals(byte.class)) {
            type = String.class;
        } else if (type.equals(char.class)) {
            type = Character.class;
        } else if (type.equals(short.class)) {
            type = String.class;
        } else if (type.equals(long.class)) {
            type = String.class;
        }

        return type;
    }

    private static LicenseManager getLicenseManager() {
        // Works only while UI.getCurrent() is a ConfigEditorApplication. Outside a UI request
        // thread Vaadin returns null here.
        return ((ConfigEditorApplication) UI.getCurrent()).getLicenseManager();
    }
}
