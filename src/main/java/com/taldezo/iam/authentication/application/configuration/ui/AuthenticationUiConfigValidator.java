/*
 * Checks an authentication UI configuration against its target application configuration. It
 * gathers the steps of the target application's authentication and authorization flows and the
 * configured custom step UIs. With no custom step UIs, the flow must consist only of product
 * steps; otherwise the step UIs must reference steps of that flow that have a valid type. In both
 * cases every data-edit step needs a step ID, and interactive steps with Goto targets are checked
 * for the Goto-button setting. The parent FlowStepUiConfigValidator drives the shared checks
 * through three overridden hooks: the step UI list, the exception factory and the set of step
 * types that have a default UI.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationUiRepository;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepPluginConfiguration;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.ui.application.configuration.FlowStepUiConfigValidator;
import com.taldezo.iam.flow.ui.application.configuration.StepUiPluginConfiguration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AuthenticationUiConfigValidator extends FlowStepUiConfigValidator {

    /**
     * Both configurations are raw plugin configurations that are read through effective-value
     * readers, not bound config objects.
     */
    private final PluginConfiguration authUiConfig;
    private final PluginConfiguration targetAppConfig;

    /**
     * Instantiate for validation of the provided configurations in the given environment.
     * @param authUiConfig the authentication UI configuration
     * @param targetAppConfig the target application configuration
     * @param environment the configuration environment
     * @param context the parent context of the inner configuration
     */
    public AuthenticationUiConfigValidator(final PluginConfiguration authUiConfig,
                                           final PluginConfiguration targetAppConfig,
                                           final ConfigurationEnvironment environment,
                                           final ConfigurationContext context) {
        super(environment, context);
        this.authUiConfig = authUiConfig;
        this.targetAppConfig = targetAppConfig;
    }

    /**
     * Step collection comes first because every branch below, and both of the final checks, work
     * on the same step list.
     */
    public void validate() throws ConfigurationException {
        final List<FlowStepPluginConfiguration> stepsInFlow = getAllTargetApplicationSteps();
        final List<StepUiPluginConfiguration> stepUiConfigs = getAllStepUiConfigs();
        if (stepUiConfigs.isEmpty()) {
            // if no custom step UIs are present, verify that the flow consists solely of product steps
            verifyOnlyProductSteps(stepsInFlow);
        } else {
            verifyUsingFlowStepsFromReferencedFlow(stepUiConfigs, stepsInFlow);
            verifyReferencedStepsHaveValidType(stepUiConfigs, stepsInFlow);
        }
        // Runs whether or not custom step UIs exist, so a data step without an ID fails validation
        // in either case.
        verifyAllDataStepsWithStepId(stepsInFlow);
        verifyInteractiveStepsWithGotoTargetsHaveStepIdWhenShowGotoButtons(authUiConfig, stepsInFlow);
    }

    private void verifyAllDataStepsWithStepId(final List<FlowStepPluginConfiguration> stepConfigs) throws ConfigurationException {

        for (FlowStepPluginConfiguration stepConfig : stepConfigs) {

            // Only steps whose config type is CommonDataEditStepConfig or one of its subclasses
            // need a step ID; every other step is skipped.
            if (!CommonDataEditStepConfig.class.isAssignableFrom(stepConfig.getConfigType())) {
                continue;
            }

            Optional<String> stepIdConfig = stepConfig.getStepId(getEnv(), getContext());
            if (stepIdConfig.isEmpty()) {
                // The error is attached to the target application property, with the step's
                // display name, or "step" when it has none, in the message.
                throw new PropertyConstraintViolationException(AuthenticationUiConfig.TARGET_APPLICATION_ID, authUiConfig, getEnv(), getContext(), "At least one "
                        + stepConfig.getPluginDisplayName().orElse("step")
                        + " does not have a step ID configured.");
            }
        }
    }

    @Override
    protected List<StepUiPluginConfiguration> getAllStepUiConfigs() throws PropertyTypeMismatchException {
        // Each configured entry is wrapped together with the list of accepted custom UI types, so
        // the parent validator can check its type.
        return PluginListPropertyValueReader.effectivePluginListPropertyValue(authUiConfig, AuthenticationUiConfig.CUSTOMIZED_STEP_UIS_FIELD, getEnv(), getContext()).stream()
                .map(plugin -> StepUiPluginConfiguration.wrapStepUiPluginConfiguration(plugin, customStepUiConfigTypes()))
                .collect(Collectors.toList());
    }

    public static List<Class<?>> customStepUiConfigTypes() {
        // Exactly two config types count as custom step UIs.
        return List.of(ConfigurableAuthenticationStepUiConfig.class, CustomJavaScriptAuthenticationStepUiConfig.class);
    }

    private List<FlowStepPluginConfiguration> getAllTargetApplicationSteps() throws PropertyTypeMismatchException {
        List<FlowStepPluginConfiguration> authenticationSteps = getAuthenticationSteps(targetAppConfig);
        List<FlowStepPluginConfiguration> authorizationSteps = getAuthorizationSteps(targetAppConfig);
        // Authentication steps come before authorization steps in the combined list.
        return Stream.concat(authenticationSteps.stream(), authorizationSteps.stream()).collect(Collectors.toList());
    }

    private List<FlowStepPluginConfiguration> getAuthenticationSteps(final PluginConfiguration targetApplication)
            throws PropertyTypeMismatchException {

        PluginConfiguration authenticationFlow = PluginPropertyValueReader.effectivePluginPropertyValue(targetApplication,
                "authenticationFlow",
                getEnv(), getContext());
        // A missing flow adds no steps instead of failing, so a target application with only one
        // of the two flows still validates.
        if (authenticationFlow == null) {
            return Collections.emptyList();
        }

        return findAllFlowSteps(authenticationFlow);
    }

    private List<FlowStepPluginConfiguration> getAuthorizationSteps(final PluginConfiguration targetApplication)
            throws PropertyTypeMismatchException {
        PluginConfiguration authorizationFlow = PluginPropertyValueReader.effectivePluginPropertyValue(targetApplication,
                "authorizationFlow",
                getEnv(), getContext());
        if (authorizationFlow == null) {
            return Collections.emptyList();
        }

        return findAllFlowSteps(authorizationFlow);
    }

    @Override
    protected PropertyConstraintViolationException newStepUiConfigException(final String message) {
        // Constraint errors raised by the parent's step UI checks are attached to the
        // customizedStepUis property of the UI configuration.
        return new PropertyConstraintViolationException(AuthenticationUiConfig.CUSTOMIZED_STEP_UIS_FIELD, authUiConfig, getEnv(), getContext(), message);
    }

    @Override
    protected Set<Class<? extends FlowStepConfig>> defaultUiCapableStepConfigTypes() {
        // Supplies the step config types that come with a default UI, which the product-step
        // checks compare flow steps against.
        return AuthenticationUiRepository.DEFAULT_UI_CAPABLE_AUTH_STEP_CONFIG_CLASSES;
    }

}
