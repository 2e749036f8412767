package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.ui.Field;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

/**
 * Wrap a static plugin field and its value in a dynamic property; the wrapped field/value is also referred to as the
 * 'internal value' of this property, which is the value in the model (plugin-configuration, property, context).<p>
 *
 * The effective value (as opposed to the 'internal value') falls back to the default value if no value is set.<p>
 *
 * Setting the internal value is only allowed if the property is not readonly.<p>
 */
public class ConfigurableProperty implements Property<Object> {

    /**
     * All model access goes through this adapter; this class adds only the read-only flag and the
     * fallback from the internal value to the default value.
     */
    private final PropertyAdapter<? extends Annotation> propertyAdapter;
    /**
     * Set once in the constructor from the inheritance state and changed afterwards only through
     * setReadOnly.
     */
    private boolean readOnly;

    /**
     * @param propertyAdapter the (StringProperty or ComplexProperty) field annotation in the plugin with its value in
     *                        the internal data model.
     */
    public ConfigurableProperty(PropertyAdapter<? extends Annotation> propertyAdapter) {
        this.propertyAdapter = propertyAdapter;
        // An inherited value starts read-only, so setValue ignores writes until setReadOnly(false)
        // is called.
        readOnly = determineReadOnlyState();
    }

    @Override
    public Object getValue() {
        // A set internal value wins, then the default, else null. For example, with no value set
        // and a default of "10", this returns "10".
        return propertyAdapter.getValue().orElse(propertyAdapter.getDefaultValue().orElse(null));
    }

    /**
     * @return true if the effective value is not null.
     */
    public boolean hasValue() {
        return getValue() != null;
    }

    /**
     * Only {@link StringProperty} can be sensitive.
     *
     * @return true if this configuration property has a StringProperty annotation that is sensitive.
     */
    public boolean isSensitive() {
        Annotation annotation = getConfigFieldAnnotation();
        // Only a StringProperty annotation carries the sensitive flag; every other annotation type
        // yields false.
        if (annotation instanceof StringProperty stringProperty) {
            return stringProperty.isSensitive();
        }
        return false;
    }

    /**
     * @return true if this property is defined using a variable; doesn't matter whether the maybe variable really exist.
     */
    public boolean hasVariable() {
        return propertyAdapter.hasVariable();
    }

    /**
     * @return the variable if this property has a variable defined.
     */
    public Optional<ConfigurationVariable> getVariable() {
        return propertyAdapter.getVariable();
    }

    public void setVariable(ConfigurationVariable variable) {
        propertyAdapter.setVariable(variable);
    }

    public void removeVariable() {
        propertyAdapter.unsetVariable();
    }

    public Annotation getConfigFieldAnnotation() {
        return propertyAdapter.getFieldAnnotation();
    }

    /**
     * Return group annotation to be used to group or tab config properties in the config editor ui.<p>
     * This is a plugin property annotation.<p>
     *
     * @return the group property annotation, or a group for the unlicensed pane if the property is not licensed.
     */
    public GroupProperty getGroupPropertyAnnotation() {
        // An unlicensed property ignores its declared group, so the UI gathers all such properties
        // under "Unlicensed".
        if (isLicensed()) {
            return propertyAdapter.getAnnotation(GroupProperty.class);
        }
        // annotationType() must return GroupProperty.class so that code checking the annotation
        // type accepts this instance as a GroupProperty.
        return new GroupProperty() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return GroupProperty.class;
            }

            @Override
            public String groupIdentifier() {
                return "Unlicensed";
            }
        };
    }

    public Groups getGroupsAnnotation() {
        try {
            // Returns null if the plugin class has no Groups annotation. A class that fails to
            // load becomes an unchecked exception here.
            return propertyAdapter.getPluginConfiguration().getPluginClass().getAnnotation(Groups.class);
        } catch (InitializeException e) {
            throw new IllegalStateException(
                    "Cannot load class " + propertyAdapter.getPluginConfiguration().getPluginClassName(), e);
        }
    }

    public boolean hasTestlet() {
        return propertyAdapter.getAnnotation(TestletProperty.class) != null;
    }

    /**
     * @return if {@link #hasTestlet() has a testlet}, a new instance of the testlet; otherwise null.
     * @throws IllegalStateException if the testlet cannot be instantiated.
     */
    public Testlet getTestlet() throws IllegalStateException {
        if (!hasTestlet()) {
            return null;
        }
        TestletProperty testlet = propertyAdapter.getAnnotation(TestletProperty.class);
        Class<? extends Testlet> testletClass = testlet.testletClass();
        try {
            // Creates a new instance on every call, so the testlet class needs a no-arg
            // constructor. LinkageError covers failures while loading or initialising that class.
            return testletClass.getDeclaredConstructor().newInstance();
        } catch (LinkageError | ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "Error creating a new instance of " + testletClass.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the tooltip of the testlet button if this property has a {@link TestletProperty} annotation,
     * otherwise an empty string.
     */
    public String getTestletToolTip() {
        if (!hasTestlet()) {
            return "";
        }
        TestletProperty testlet = propertyAdapter.getAnnotation(TestletProperty.class);
        return testlet.buttonToolTip();
    }

    /**
     * @return the name of this configuration property.
     */
    public String getConfigPropertyName() {
        return propertyAdapter.getConfigPropertyName();
    }

    /**
     * @param pluginConfiguration the plugin configuration to test;
     * @param configurationContext the configuration context to test.
     * @param propertyNames the property names to test.
     * @return true if this configurable property is for the same plugin configuration, the same configuration
     * context and the same config property name, otherwise return false.
     */
    public boolean isSameConfigurationProperty(MutablePluginConfiguration pluginConfiguration,
            ConfigurationContext configurationContext, List<String> propertyNames) {
        return propertyAdapter.isSameConfigurationProperty(pluginConfiguration, configurationContext, propertyNames);
    }

    /**
     * Set the internal value as <tt>newValue</tt> to the plugin configuration.<p>
     * If the property is readonly, the value will not be set (and no exception is thrown), otherwise the value in the
     * configuration is updated.
     */
    @Override
    public void setValue(Object newValue) throws Property.ReadOnlyException, Converter.ConversionException {
        // Writes to a read-only property are dropped silently instead of throwing
        // ReadOnlyException.
        if (isReadOnly()) {
            return;
        }
        propertyAdapter.setValue(newValue);
    }

    /**
     * Write the current internal value to the configuration and remove a possible variable afterwards.
     */
    public void overrideValue() {
        // Writes the internal value, not the effective default, so an unset value is written as
        // null. The value is written before the variable is removed.
        propertyAdapter.setValueInConfiguration(propertyAdapter.getValue().orElse(null));
        removeVariable();
    }

    public void removeProperty() {
        propertyAdapter.removeProperty();
    }

    @Override
    public Class<?> getType() {
        return propertyAdapter.getConfigFieldType();
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    public String getDisplayName() {
        return propertyAdapter.getDisplayName();
    }

    public final boolean isValueDefinedLocally() {
        // A locally defined default counts as local, as well as a locally defined value.
        return propertyAdapter.getValueStatus() == ValueStatus.DEFINED_LOCALLY
                || propertyAdapter.getValueStatus() == ValueStatus.DEFAULT_DEFINED_LOCALLY;
    }

    /**
     * @return the available location where the value is defined.
     */
    public ValueStatus getValueStatus() {
        return propertyAdapter.getValueStatus();
    }

    @Override
    public void setReadOnly(boolean newStatus) {
        readOnly = newStatus;
    }

    @Override
    public String toString() {
        Object value = getValue();
        if (value != null) {
            return value.toString();
        }
        return "";
    }

    public Field<?> createField() {
        return propertyAdapter.createField();
    }

    public MutablePluginConfiguration getPluginConfiguration() {
        return propertyAdapter.getPluginConfiguration();
    }

    public ConfigurationContext getConfigurationContext() {
        return propertyAdapter.getConfigurationContext();
    }

    public boolean isPropertyDefinedLocallyInEnvironmentAndContext() {
        return propertyAdapter.isPropertyDefinedLocallyInEnvironmentAndContext();
    }

    private boolean isLicensed() {
        String pluginClassName = propertyAdapter.getPluginConfiguration().getPluginClassName();
        String configPropertyName = propertyAdapter.getConfigPropertyName();
        // Needs the current UI to be a ConfigEditorApplication. UI.getCurrent() is null outside a
        // Vaadin UI thread.
        return getConfigEditorApplication().getLicenseManager().isPropertyLicensed(pluginClassName, configPropertyName);
    }

    private ConfigEditorApplication getConfigEditorApplication() {
        return (ConfigEditorApplication) UI.getCurrent();
    }

    @AllArgsConstructor
    public enum ValueStatus {
        INHERITED_FROM_PARENT("Inherited from parent."),
        INHERITED_FROM_COMMON_ENVIRONMENT("Inherited from shared environment."),
        INHERITED_FROM_DEFAULTCONTEXT("Inherited from default context."),
        DEFINED_LOCALLY("Defined locally."),
        DEFAULT("Default value."),
        DEFAULT_DEFINED_LOCALLY("Default value"),
        UNDEFINED("Undefined.");

        @Getter
        private final String description;

    }

    /**
     * @return true (readonly) if the value is inherited.
     */
    public final boolean determineReadOnlyState() {
        // Inheritance alone decides the initial read-only state.
        return isInherited();
    }

    public final boolean isInherited() {
        return propertyAdapter.isInherited();
    }

    public boolean hasInheritance() {
        return propertyAdapter.hasInheritance();
    }

    public boolean isMandatory() {
        return propertyAdapter.isMandatory();
    }

    boolean isPluginProperty() {
        return propertyAdapter.isPluginProperty();
    }

    void setDefaultValue() {
        // Never replaces an effective value, and that includes one that comes from a default.
        if (hasValue()) {
            return;
        }
        if (isPluginProperty() && propertyAdapter.hasDefaultValueOnPluginPropertyAnnotation()) {
            // Builds a synthetic configuration of the plugin class named as the default on the
            // annotation.
            MutablePluginConfiguration newValue =
                    new DefaultPluginConfiguration(null, propertyAdapter.getDefaultValueOnAnnotation().getName());
            newValue.setSynthetic(true);
            // Goes through setValue, so nothing is stored while the property is read-only.
            setValue(newValue);
        }
    }

    /**
     * @return true if the value is taken from a default value.
     */
    public boolean isValueFromDefault() {
        return propertyAdapter.isValueFromDefault();
    }

    public boolean isValueFromGlobalReference() {
        return propertyAdapter.isValueFromGlobalReference();
    }
}
