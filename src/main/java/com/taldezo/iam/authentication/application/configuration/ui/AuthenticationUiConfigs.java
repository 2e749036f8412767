package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.ui.application.configuration.OnLogoutConfig;
import com.taldezo.iam.flow.ui.application.configuration.ShowLogoutDisclaimerPageConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * User interface configurations for authentication and authorization flows.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(
        description = "User interface configurations for authentication and authorization.",
        displayName = "Authentication & Authorization UIs"
)
public final class AuthenticationUiConfigs {

    /**
     * The validators look properties up in a PluginConfiguration by these names, so each must stay
     * in step with the field it names.
     */
    public static final String FLOW_UIS_FIELD = "flowUis";
    public static final String FLOW_UIS_DISPLAY_NAME = "Flow UIs";
    public static final String ON_LOGOUT_FIELD = "onLogout";
    public static final String ON_LOGOUT_FIELD_DISPLAY_NAME = "On Logout";

    /**
     * Because this is required with at least one element, byApplicationId can stream flowUis
     * without checking for null or empty.
     */
    @PluginListProperty(
            description = "Allows to configure the user interface for the flow belonging to a target application.",
            displayName = FLOW_UIS_DISPLAY_NAME,
            optional = false,
            minElements = 1
    )
    @Singular(value = "flowUi")
    private List<AuthenticationUiConfig> flowUis;

    @PluginProperty(
            description = "Defines UI settings for pages that are not flow specific.",
            displayName = "Non-Flow UI Settings",
            defaultValue = NonFlowAuthenticationUiConfig.class,
            optional = true
    )
    private NonFlowAuthenticationUiConfig nonFlowUiSettings;

    @PluginProperty(
            description = "The action to take after a logout.",
            defaultValue = ShowLogoutDisclaimerPageConfig.class,
            displayName = ON_LOGOUT_FIELD_DISPLAY_NAME,
            optional = true
    )
    private OnLogoutConfig onLogout;

    @StringListProperty(
            description = "Names of SSO parameters that the SPA tries to extract. " +
                    "The names are used in the configured order and extracting stops with the first parameter that is present.",
            displayName = "SSO Parameter Names",
            optional = true,
            defaultValue = "sso",
            exampleElements = {"sso", "representation"}
    )
    private List<String> ssoParameterNames;

    public NonFlowAuthenticationUiConfig getNonFlowUiSettings() {

        return nonFlowUiSettings;
    }

    public List<String> getSsoParameterNames() {

        return ssoParameterNames;
    }

    /**
     * Returns the first flow UI whose target application matches, or empty if none does.
     * validateUniqueTargetApplications ensures there is at most one match.
     */
    public Optional<AuthenticationUiConfig> byApplicationId(ApplicationId applicationId) {

        return flowUis.stream()
                .filter(config -> matchesId(config, applicationId))
                .findFirst();
    }

    /**
     * onLogout stays null when it is left unset, for example through the builder, so it is wrapped
     * rather than returned directly.
     */
    public Optional<OnLogoutConfig> getOnLogout() {

        return Optional.ofNullable(onLogout);
    }

    private boolean matchesId(AuthenticationUiConfig config, ApplicationId id) {

        // Every flow UI needs a non-null target application ID, because equals is called on it.
        return config.getTargetApplicationId().equals(id);
    }

    /**
     * Verifies that each target application defined via {@link AuthenticationUiConfigs#FLOW_UIS_FIELD}
     * is unique.
     *
     * @param config                The root configuration plugin object.
     * @param env                   The current environment.
     * @param context               The current context.
     * @param validationEnvironment The environment in which this validation should be processed.
     * @throws ConfigurationException If the target application is not unique.
     */
    @ConfigurationValidator
    public static void validateUniqueTargetApplications(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment
    ) throws ConfigurationException {

        // The list holds null for each flow UI without a target application ID. HashSet accepts
        // null, so two such flow UIs are also reported as a duplicate.
        List<String> applicationIds = applicationIds(config, env, context);
        Set<String> seenIds = new HashSet<>();
        for (String id : applicationIds) {
            // add returns false for a value already seen, so only the first repeat is reported.
            // For IDs [a, b, a] the check fails at the third entry with "a".
            boolean unique = seenIds.add(id);
            if (!unique) {
                // The error is attached to the flowUis property so that it is shown there.
                throw new PropertyConfigurationException(config, env, context, "Application ID " + LogUtil.quote(id) + " is not unique in " + LogUtil.quote("Applications UIs"), new String[]{FLOW_UIS_FIELD});
            }
        }
    }

    /**
     * Gets list of all target application IDs.
     *
     * @param config  A {@link AuthenticationUiConfigs}.
     * @param env     The current environment.
     * @param context The current context.
     * @return List containing the application ID of each flow UI, {@code null} for those without one.
     * @throws PropertyTypeMismatchException This should not happen as the validation framework should ensure correct types.
     */
    private static List<String> applicationIds(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context
    ) throws PropertyTypeMismatchException {

        // The IDs keep the configured order, which decides which duplicate is reported first.
        List<String> ids = new LinkedList<>();
        List<PluginConfiguration> uiConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, FLOW_UIS_FIELD, env, context);
        for (PluginConfiguration uiConfig : uiConfigs) {
            ids.add(getApplicationId(uiConfig, env, context));
        }
        return ids;
    }

    /**
     * Extracts the related {@link ApplicationId} as a configured entry.
     *
     * @param uiConfig A {@link AuthenticationUiConfig}.
     * @param env      The current environment.
     * @param context  The current context.
     * @return The {@link ApplicationId} or {@code null} if no such id could be found.
     * @throws PropertyTypeMismatchException This should not happen as the validation framework should ensure correct types.
     */
    private static String getApplicationId(
            PluginConfiguration uiConfig, ConfigurationEnvironment env, ConfigurationContext context
    ) throws PropertyTypeMismatchException {

        PluginConfiguration idConfig =
                PluginPropertyValueReader.effectivePluginPropertyValue(uiConfig, "targetApplicationId", env, context);
        // A flow UI without a targetApplicationId contributes null instead of failing here.
        if (idConfig == null) {
            return null;
        }
        return StringPropertyValueReader.effectiveStringConfigValue(idConfig, "applicationId", env, context);
    }
}
