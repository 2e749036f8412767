package com.taldezo.iam.plugin.framework.application.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.GlobalConfigurationAccessor;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationOwner;
import com.taldezo.iam.plugin.framework.misc.config.properties.PropertyConfigurationVisitor;

import jakarta.annotation.Nullable;

import java.util.Set;

/**
 * Allow to modify a configuration.
 */
public interface MutablePluginConfiguration extends PluginConfiguration {

    void visitInAllEnvironmentsAndContexts(PropertyConfigurationVisitor visitor);

    void visitLocallyInContext(PropertyConfigurationVisitor visitor,
            ConfigurationEnvironment environment,
            ConfigurationContext context);

    void setPluginClassName(String className);

    void setParentConfiguration(MutablePluginConfiguration parent) throws ConfigurationException;

    void removeParent();

    boolean removeProperty(String propName,
            ConfigurationEnvironment environment,
            ConfigurationContext context);

    boolean removeProperty(String propName);

    MutablePluginConfiguration setProperty(PropertyConfiguration propertyConfiguration);

    MutablePluginConfiguration setProperty(PropertyConfiguration propertyConfiguration,
            ConfigurationEnvironment environment,
            ConfigurationContext context);

    void setPluginDisplayName(String displayName);

    /**
     * Kept only to forward to setPluginDisplayName, so an implementation that overrides that
     * method changes this one too.
     */
    @Deprecated(since = "8.5")
    default void setIdentifier(String identifier) {
        setPluginDisplayName(identifier);
    }

    /**
     * The editor's form reads the display name under this bean name ("identifier").
     */
    @Deprecated(since = "8.5")
    default String getIdentifier() {
        return getPluginDisplayName();
    }

    /**
     * The editor's form shows the plugin class's display name under this bean name ("displayName").
     */
    default String getDisplayName() {
        return getPluginClassDisplayName();
    }

    void setComment(String comment);

    /**
     * Adds a set of contexts as locally used in all environments.
     *
     * @param locallyUsedConfigurationContexts contexts that are used in some local property configurations.
     */
    void addLocallyUsedConfigurationContextsInAllEnvironments(Set<ConfigurationContext> locallyUsedConfigurationContexts);

    void removeAllPropertiesForContext(ConfigurationContext configurationContext);

    /**
     * Mark a configuration as synthetic.
     *
     * @param synthetic true if the configuration must be marked as synthetic, false otherwise
     * @return this same configuration
     */
    MutablePluginConfiguration setSynthetic(boolean synthetic);

    void setGlobalConfiguration(GlobalConfigurationAccessor globalConfiguration);

    void setUuid(String uuid);

    void setOwner(PluginConfigurationOwner owner);

    boolean hasPluginDisplayName();

    boolean isPropertyConfigurationFromAncestor(String property, ConfigurationEnvironment environment,
            ConfigurationContext context);

    boolean isGlobalConfiguration(ConfigurationEnvironment environment);

    boolean hasGlobalReference() throws InitializeException;

    /**
     * Narrowed to the mutable type so callers can edit a nested plugin configuration without a
     * cast. The result may be null, so callers must check it.
     */
    @Override
    @Nullable
    MutablePluginConfiguration getPluginPropertyConfigurationValue(String propertyName,
            ConfigurationEnvironment environment,
            ConfigurationContext context) throws PropertyTypeMismatchException;

    /**
     * Narrowed so that a parent reached through this configuration can be modified as well.
     */
    @Override
    MutablePluginConfiguration getParentConfiguration();


}
