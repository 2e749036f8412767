package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Helper class for validating {@link AuthenticationUiConfig users interface configurations} (plugins).
 */
public final class AuthenticationUiConfigValidatorUtil {

    /**
     * Only static helpers live here, so the class cannot be instantiated.
     */
    private AuthenticationUiConfigValidatorUtil() {
    }

    /**
     * Extracts all {@link AuthenticationUiConfig flow UIs} from {@link AuthenticationUiConfigs} configuration.
     *
     * @param authUiConfigs The root configuration plugin object.
     * @param env           The current environment.
     * @param context       The current context.
     * @return List of all {@link AuthenticationUiConfig flow UI} configurations plugins, or an empty list if
     * no root configuration is present.
     */
    public static List<PluginConfiguration> authenticationUiConfigs(
            Optional<PluginConfiguration> authUiConfigs, ConfigurationEnvironment env, ConfigurationContext context
    ) throws PropertyTypeMismatchException {
        // No root configuration means no flow UIs. The returned empty list is immutable, so
        // callers must not add to it.
        if (authUiConfigs.isEmpty()) {
            return Collections.emptyList();
        }
        return PluginListPropertyValueReader.effectivePluginListPropertyValue(
                authUiConfigs.get(), AuthenticationUiConfigs.FLOW_UIS_FIELD, env, context);
    }

    /**
     * Extracts the related application ID as a configured entry from a
     * {@link AuthenticationUiConfig} field.
     *
     * @param pc       The plugin configuration object of a {@link AuthenticationUiConfig}.
     * @param property The property to investigate in the {@link AuthenticationUiConfig}.
     * @param env      The {@link ConfigurationEnvironment} to be used.
     * @param context  The {@link ConfigurationContext} to be used.
     * @return The application ID, or empty if none is configured.
     * @throws PropertyTypeMismatchException If the application ID could not be extracted.
     */
    public static Optional<String> extractApplicationId(
            @Nullable PluginConfiguration pc, String property, ConfigurationEnvironment env, ConfigurationContext context
    ) throws PropertyTypeMismatchException {
        // Callers can pass a missing flow UI without checking it first, and they get an empty
        // result instead of an exception.
        if (pc == null) {
            return Optional.empty();
        }
        // A null result, meaning the property is unset, is passed on unchecked. The next method
        // turns it into an empty result.
        PluginConfiguration idConfig = PluginPropertyValueReader.effectivePluginPropertyValue(pc, property, env, context);
        return extractApplicationIdFromIdConfig(idConfig, env, context);
    }

    /**
     * Extracts the related application ID as a configured entry from an
     * application ID configuration.
     *
     * @param idConfig The application ID configuration.
     * @param env      The {@link ConfigurationEnvironment} to be used.
     * @param context  The {@link ConfigurationContext} to be used.
     * @return The application ID, or empty if none is configured.
     * @throws PropertyTypeMismatchException If the application ID could not be extracted.
     */
    public static Optional<String> extractApplicationIdFromIdConfig(
            PluginConfiguration idConfig, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
        // This check lets callers pass property lookup results straight through without testing
        // them for null.
        if (idConfig == null) {
            return Optional.empty();
        }
        // A sub-configuration without an applicationId value yields empty rather than null.
        return Optional.ofNullable(
                StringPropertyValueReader.effectiveStringConfigValue(idConfig, "applicationId", env, context));
    }
}
