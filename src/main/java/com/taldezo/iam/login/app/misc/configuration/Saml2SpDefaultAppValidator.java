/*
 * Checks that each SAML 2.0 Flow SP entry in the SAML config uses an application whose
 * Authentication Flow contains a SAML 2.0 User Identifying Step. validate walks the SP entries
 * and, for each, resolves an application-id config: the entry's own defaultFlowApplicationId, or
 * else the id of the Authentication Flows default application. It then looks up the application
 * with that id and searches its authenticationFlow subtree for a Saml2UserIdentifyingStepConfig
 * plugin. The first failing entry is thrown as a PropertyConstraintViolationException. The four
 * fields are set once by the constructor and read by every helper.
 */
package com.taldezo.iam.login.app.misc.configuration;

import static com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils.applicationConfigByApplicationId;
import static com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils.applicationIdConfigFromApplicationConfig;
import static com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils.applicationIdFromApplicationIdConfig;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.pluginsOfClass;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils.ApplicationConfigs;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

public final class Saml2SpDefaultAppValidator {

    /**
     * Absent when no Authentication Flows config exists; validate then rejects the first SP entry
     * instead of skipping it.
     */
    @NonNull
    private final Optional<PluginConfiguration> authenticationFlowsConfig;

    /**
     * Absent when there is no SAML config; then there are no SP entries and validate returns
     * without any checks.
     */
    @NonNull
    private final Optional<PluginConfiguration> saml2Config;

    @NonNull
    private final ConfigurationEnvironment env;

    @NonNull
    private final ConfigurationContext context;

    @Builder
    public Saml2SpDefaultAppValidator(@NonNull final Optional<PluginConfiguration> authenticationFlowsConfig,
            @NonNull final Optional<PluginConfiguration> saml2Config,
            @NonNull final ConfigurationEnvironment environment,
            @NonNull final ConfigurationContext context) {
        this.authenticationFlowsConfig = authenticationFlowsConfig;
        this.saml2Config = saml2Config;
        env = environment;
        this.context = context;
    }

    /**
     * Ensure that the Authentication Flow of the Default Flow Application Id contains a SAML 2.0 User
     * Identifying Step, if the Application is used by a SAML 2.0 Flow SP as Default Flow Application ID.
     */
    public void validate() throws ConfigurationException {
        for (final PluginConfiguration saml2FlowSpConfig : allSaml2FlowSpConfigs()) {
            // Checked inside the loop, so a missing Authentication Flows config only fails when at
            // least one SP entry exists. saml2Config is present here because a non-empty entry
            // list can only come from it, so orElseThrow does not throw.
            if (authenticationFlowsConfig.isEmpty()) {
                throw new PropertyConstraintViolationException("samlFlowSpSettings", saml2Config.orElseThrow(),
                        env, context, "There are no Authentication Flows configured.");
            }
            final PluginConfiguration applicationIdConfig = applicationIdConfigFromApplicationToValidate(
                    saml2FlowSpConfig);
            final String applicationId = applicationIdFromApplicationIdConfig(applicationIdConfig, env, context);

            // The application list is rebuilt for each SP entry. The lookup below fails when no
            // application carries the resolved id, for example when defaultFlowApplicationId names
            // an application that is not configured.
            final ApplicationConfigs applicationConfigs = ApplicationConfigs
                    .applicationConfigs(authenticationFlowsConfig.get(), env, context);
            final PluginConfiguration applicationConfig = applicationConfigByApplicationId(
                    applicationConfigs.allApplications(), applicationId, env, context)
                            .orElseThrow(() -> new PropertyConstraintViolationException("applicationId",
                                    applicationIdConfig, env, context,
                                    "There is no Target Application configured with the given ID."));

            final Optional<PluginConfiguration> authenticationFlowConfig
                    = authenticationFlowWithoutSaml2UserIdentifyingStep(applicationConfig);
            // A present value means the flow lacks the step. The error is attached to that flow's
            // steps property and quotes the application id.
            if (authenticationFlowConfig.isPresent()) {
                throw new PropertyConstraintViolationException("steps", authenticationFlowConfig.get(), env, context,
                        "The Authentication Flow with the ID " + LogUtil.quote(applicationId) + " must have a "
                        + "SAML 2.0 User Identifying Step, because it is used in a SAML 2.0 Flow SP as Default "
                        + "Flow Application ID.");
            }
        }
    }

    /**
     * Prefers the SP entry's defaultFlowApplicationId and falls back to the Authentication Flows
     * default application only when that property resolves to null.
     */
    private PluginConfiguration applicationIdConfigFromApplicationToValidate(
            final PluginConfiguration saml2FlowSpConfig) throws PropertyTypeMismatchException {

        // First of all check default application id
        final Optional<PluginConfiguration> defaultApplicationIdConfig = Optional.ofNullable(
                effectivePluginPropertyValue(saml2FlowSpConfig, "defaultFlowApplicationId", env, context));
        if (defaultApplicationIdConfig.isPresent()) {
            return defaultApplicationIdConfig.get();
        }

        // otherwise: use default application of the Authentication Flows config
        // (the Authentication Flows config was checked for emptiness earlier)
        final ApplicationConfigs applicationConfigs
                = ApplicationConfigs.applicationConfigs(authenticationFlowsConfig.orElseThrow(), env, context);
        // If the Authentication Flows config has no default application, orElseThrow raises
        // NoSuchElementException rather than a configuration exception.
        final PluginConfiguration applicationConfig = applicationConfigs.getDefaultApplication().orElseThrow();

        return applicationIdConfigFromApplicationConfig(applicationConfig, env, context);

    }

    /**
     * Assuming, that a target application is contained within the given target application plugin config, check that the
     * Authentication Flow contains a SAML 2.0 User Identifying Step. If not, return the Authentication Flow plugin config.
     */
    private Optional<PluginConfiguration> authenticationFlowWithoutSaml2UserIdentifyingStep(
            final PluginConfiguration applicationConfig) throws ConfigurationException {

        final PluginConfiguration authenticationFlowPlugin = effectivePluginPropertyValue(applicationConfig,
                "authenticationFlow", env, context);

        // Searches the whole subtree below the flow, so a step nested at any depth counts. Only
        // whether one exists matters, hence findFirst.
        final Optional<PluginConfiguration> saml2UserIdentifyingStep = PluginValidationUtils
                .collectPluginConfigurationsFromSubTree(authenticationFlowPlugin, env, context,
                        pluginsOfClass(Saml2UserIdentifyingStepConfig.class)).stream().findFirst();
        // Returns the flow itself on failure so the caller can attach the error to it. An empty
        // result means a step was found.
        if (saml2UserIdentifyingStep.isEmpty()) {
            return Optional.of(authenticationFlowPlugin);
        }
        return Optional.empty();
    }

    private List<PluginConfiguration> allSaml2FlowSpConfigs() throws PropertyTypeMismatchException {
        if (saml2Config.isEmpty()) {
            // we cannot find the list property in this case, hence we need an additional check for "empty" samlconfig.
            return List.of();
        }
        // Reads the SP entries from the samlFlowSpSettings list property. With no entries,
        // validate's loop runs zero times.
        return effectivePluginListPropertyValue(saml2Config.get(), "samlFlowSpSettings",
                env, context);
    }

}
