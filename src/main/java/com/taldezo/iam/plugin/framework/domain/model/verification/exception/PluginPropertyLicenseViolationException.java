/*
 * Reports that a single property of a plugin configuration is set without the license modules it
 * requires. The constructors hand the property name to PropertyConfigurationException and keep a
 * copy of the required module array. The getters read the property name back as the first of the
 * superclass's property names. They then resolve its PropertyConfiguration from the stored plugin
 * configuration, environment and context.
 */
package com.taldezo.iam.plugin.framework.domain.model.verification.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * Equality is left to the superclass, so the module array takes no part in equals.
 */
@SuppressFBWarnings("EQ_DOESNT_OVERRIDE_EQUALS")
public class PluginPropertyLicenseViolationException extends PropertyConfigurationException {

    private final String[] requiredLicenseModules;

    public PluginPropertyLicenseViolationException(final PluginConfiguration pluginConfiguration,
                                                   final ConfigurationEnvironment env,
                                                   final ConfigurationContext configContext,
                                                   final String description,
                                                   final String unlicensedPropertyName,
                                                   final String[] requiredLicenseModules) {
        super(pluginConfiguration, env, configContext, description, unlicensedPropertyName);

        // Copies the array so later changes by the caller do not alter the exception; a null array
        // throws NullPointerException here, after the superclass constructor has already run.
        this.requiredLicenseModules = Arrays.copyOf(requiredLicenseModules, requiredLicenseModules.length);
    }

    public PluginPropertyLicenseViolationException(final PluginConfiguration pluginConfiguration,
                                                   final ConfigurationEnvironment env,
                                                   final ConfigurationContext configContext,
                                                   final String description,
                                                   final Throwable cause,
                                                   final String unlicensedPropertyName,
                                                   final String[] requiredLicenseModules) {
        super(pluginConfiguration, env, configContext, description, cause, unlicensedPropertyName);

        this.requiredLicenseModules = Arrays.copyOf(requiredLicenseModules, requiredLicenseModules.length);
    }

    /**
     * Takes the first of the superclass's property names, which is where both constructors passed
     * unlicensedPropertyName.
     */
    public String getUnlicensedPropertyName() {
        return getPropertyNames().getFirst();
    }

    /**
     * Looks the property up again on each call, using the environment and context the exception
     * was built with.
     */
    public PropertyConfiguration getUnlicensedPropertyConfiguration() {
        return this.getPluginConfiguration().getPropertyConfiguration(
                getUnlicensedPropertyName(),
                getEnvironment(),
                getConfigurationContext()
        );
    }

    public String[] getRequiredLicenseModules() {
        return this.requiredLicenseModules;
    }
}
