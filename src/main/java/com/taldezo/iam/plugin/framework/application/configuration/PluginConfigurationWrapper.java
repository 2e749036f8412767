package com.taldezo.iam.plugin.framework.application.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.impl.PluginDisplayNameReader;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps a configuration whose plugin class is expected to extend T. The constructor is protected,
 * so only subclasses can create one.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class PluginConfigurationWrapper<T> {

    @Getter
    private final PluginConfiguration pluginConfiguration;

    /**
     * Retrieves the type of the plugin configuration.
     *
     * @return the type of the plugin configuration
     * @throws ConfigurationException if the plugin class cannot be loaded
     */
    public Class<? extends T> getConfigType() throws ConfigurationException {
        // Loading the class does not depend on environment or context, so the failure is reported
        // for the common environment and default context. The original cause is not attached; only
        // the class name is in the message.
        try {
            return pluginConfiguration.getPluginClass();
        } catch (InitializeException e) {
            throw new ConfigurationException(pluginConfiguration,
                    ConfigurationEnvironment.common(),
                    ConfigurationContext.defaultContext(),
                    String.format("Failed to load class %s", pluginConfiguration.getPluginClassName()));
        }
    }

    /**
     * Compares names only, so it works even when the class cannot be loaded. It matches the exact
     * type only; subclasses need isSubtypeOf.
     */
    public boolean isOfType(Class<? extends T> type) {
        return pluginConfiguration.getPluginClassName().equals(type.getName());
    }

    /**
     * A class that fails to load counts as "not a subtype" instead of raising an error.
     */
    public boolean isSubtypeOf(Class<? extends T> type) {
        try {
            return type.isAssignableFrom(getConfigType());
        } catch (ConfigurationException e) {
            return false;
        }
    }

    /**
     * Finds a plugin property configuration for the given context.
     * <p>This finds the plugin configuration taking care of inheritance from parent plugin configurations.</p>
     *
     * @param propertyName  the property to find its value
     * @param environment   the environment for which to find the property
     * @param configContext the context for which to find the property
     * @return the found configuration
     * @throws PropertyTypeMismatchException if the property is not a plugin property
     */
    public Optional<PluginConfiguration> getEffectivePluginPropertyValue(String propertyName,
            ConfigurationEnvironment environment,
            ConfigurationContext configContext) throws PropertyTypeMismatchException {
        // The reader may return null when nothing is configured, which becomes an empty Optional.
        return Optional.ofNullable(PluginPropertyValueReader.effectivePluginPropertyValue(pluginConfiguration, propertyName, environment,
                configContext));
    }

    /**
     * Finds a plugin list property configuration for the given context.
     * <p>This finds the plugin configuration taking care of inheritance from parent plugin configurations.</p>
     *
     * @param propertyName  the property to find its value
     * @param environment   the environment for which to find the property
     * @param configContext the context for which to find the property
     * @return the found configuration
     * @throws PropertyTypeMismatchException if the property is not a plugin property
     */
    public List<PluginConfiguration> getEffectivePluginListPropertyValue(String propertyName,
            ConfigurationEnvironment environment,
            ConfigurationContext configContext) throws PropertyTypeMismatchException {
        return PluginListPropertyValueReader.effectivePluginListPropertyValue(pluginConfiguration, propertyName,
                environment, configContext);
    }

    public Boolean getEffectiveBooleanProperty(String propertyName,
            ConfigurationEnvironment environment,
            ConfigurationContext configContext) {
        // Checked errors are rethrown unchecked with only their message; the cause and stack are
        // dropped.
        try {
            return BooleanPropertyValueReader.effectiveBooleanPropertyValue(pluginConfiguration, propertyName, environment,
                    configContext);
        } catch (PropertyTypeMismatchException | PropertyConstraintViolationException e) {
            throw new FailureException(e.getMessage());
        }
    }

    public String getPluginClassName() {
        return pluginConfiguration.getPluginClassName();
    }

    /**
     * A blank or whitespace-only name counts as absent; otherwise it is trimmed, so "  Foo " gives
     * "Foo".
     */
    public Optional<String> getDisplayName() {
        return Optional.ofNullable(StringUtils.trimToNull(pluginConfiguration.getPluginDisplayName()));
    }

    /**
     * Same result as getDisplayName; kept for callers of the old name.
     */
    @Deprecated(since = "8.5")
    public Optional<String> getIdentifier() {
        return getDisplayName();
    }

    /**
     * Unlike getDisplayName, this reads the name declared by the plugin class, not the configured
     * one. It is empty when the class cannot be loaded.
     */
    public Optional<String> getPluginDisplayName() {
        try {
            return Optional.of(PluginDisplayNameReader.readDisplayName(pluginConfiguration.getPluginClass()));
        } catch (InitializeException e) {
            return Optional.empty();
        }
    }

}
