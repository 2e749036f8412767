/*
 * Resolves the UI settings of the step that the current flow is waiting on.
 * getCurrentStepUiSettings first asks getCurrentFlowStepUiConfig for a UI that the flow UI
 * configures for the step id and expected action. If one is found, toSettings turns it into
 * settings; otherwise the flow type's default UI repository builds them and goto and cancel
 * buttons are added. Maintenance message settings are merged into the page settings on both paths.
 * All flow, session and configuration state is read through providers inside each call, so every
 * call uses the values current at that moment.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.domain.model.session.CurrentlyExpectedStepAction;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.ui.application.configuration.FlowUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.configurable.ConfigurableStepUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.configurable.CustomJavaScriptStepUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.FlowRedirectTargetFactory;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.configurable.ConfigurableStepUiSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

/**
 * Builds the UI settings of the current step of the current flow: the customized step UI if the
 * flow UI configures one for the step and action, the default UI of the step otherwise.
 */
public class CommonUiService {

    /**
     * Custom pages are served under this path segment of the flow's UI route.
     */
    private static final String CUSTOM_PAGE_PREFIX = "ext/";

    /**
     * The providers are resolved inside the methods and never cached in fields, so one instance
     * follows the flow state as it changes between calls.
     */
    private final Provider<FlowState> flowState;
    private final Provider<CurrentlyExpectedStepAction> currentStepAction;
    private final Provider<FlowUiConfig> flowUiConfig;
    private final Provider<DefaultStepUiConfigRepository> defaultUis;
    private final Provider<FlowRedirectTargetFactory> flowRedirectTargetFactory;
    private final Provider<GlobalUiAttributes> globalUiAttributes;
    private final PluginConfigToLogic toLogic;

    @Inject
    public CommonUiService(Provider<FlowState> flowState,
                           Provider<CurrentlyExpectedStepAction> currentStepAction,
                           Provider<FlowUiConfig> flowUiConfig,
                           Provider<DefaultStepUiConfigRepository> defaultUis,
                           Provider<FlowRedirectTargetFactory> flowRedirectTargetFactory,
                           Provider<GlobalUiAttributes> globalUiAttributes,
                           PluginConfigToLogic toLogic) {
        this.flowState = flowState;
        this.currentStepAction = currentStepAction;
        this.flowUiConfig = flowUiConfig;
        this.defaultUis = defaultUis;
        this.flowRedirectTargetFactory = flowRedirectTargetFactory;
        this.globalUiAttributes = globalUiAttributes;
        this.toLogic = toLogic;
    }

    /**
     * Throws FailureException when the flow state holds no step config. Both other public methods
     * go through this, so they fail the same way when there is no current step.
     */
    public FlowStepConfig getCurrentFlowStepConfig() {
        return flowState.get().getStepConfig().orElseThrow(() -> new FailureException("No current flow step"));
    }

    /**
     * @return the customized UI of the current step and action; empty if none is configured or no
     * action is expected
     */
    public Optional<StepUiConfig> getCurrentFlowStepUiConfig() {
        // A step without a step id, a session that expects no action, and a flow UI with no
        // matching config all give an empty result.
        Optional<StepAction> action = currentStepAction.get().stepAction();
        return getCurrentFlowStepConfig().getStepId()
                .flatMap(stepId -> action.flatMap(a -> flowUiConfig.get().getUiConfigMatching(stepId, a)))
                .map(StepUiConfig.class::cast);
    }

    public StepUiSettings getCurrentStepUiSettings() {
        FlowStepConfig stepConfig = getCurrentFlowStepConfig();
        // Unlike getCurrentFlowStepUiConfig, this method requires an expected action and throws
        // without one, because both the customized path and the default path need it.
        StepAction action = currentStepAction.get().stepAction()
                .orElseThrow(() -> new FailureException("No step action expected by the current step"));
        FlowUiConfig uiConfig = flowUiConfig.get();

        // A customized UI takes precedence. The step config and action are read again through the
        // providers for this lookup.
        Optional<StepUiConfig> stepUiConfig = getCurrentFlowStepUiConfig();
        StepUiSettings settings;
        if (stepUiConfig.isPresent()) {
            settings = toSettings(stepUiConfig.get(), action);
        } else {
            // Throws FailureException from the repository when neither a custom creator nor a
            // default creator covers the step config type and action.
            settings = defaultUis.get().createDefaultUiSettings(stepConfig, action);
            // Goto and cancel buttons are only added to default UIs; customized UIs configure them
            // as UI elements.
            addGotoTargets(settings, stepConfig, uiConfig);
            addCancellationTarget(settings, uiConfig);
        }
        // Runs for both branches. putAll works because the StepUiSettings constructor always
        // copies page settings into a HashMap, and it overwrites any entry under the same key.
        uiConfig.getMaintenanceMessageUiSettings()
                .map(MaintenanceMessageUiSettingsFactory::toUiSettings)
                .ifPresent(settings.getPageSettings()::putAll);
        return settings;
    }

    /**
     * Picks the path by the runtime type of the config. The two configurable types are mapped
     * directly, with the page id prefixed by ext/ (for example, page id "consent" becomes
     * "ext/consent"). Any other config is handed to the logic registered for it.
     */
    private StepUiSettings toSettings(StepUiConfig stepUiConfig, StepAction action) {
        if (stepUiConfig instanceof ConfigurableStepUiConfig configurable) {
            return ConfigurableStepUiSettings.builder()
                    .pageId(CUSTOM_PAGE_PREFIX + configurable.getPageId())
                    .stepId(configurable.getStepId())
                    .uiTenantId(globalUiAttributes.get().uiTenantId())
                    .uiElements(configurable.getUiElements())
                    .initialRestInvocation(configurable.getInitialRestInvocation().orElse(null))
                    .build();
        }
        // Custom JavaScript pages carry only page id, step id and UI tenant, with no UI elements
        // and no page settings.
        if (stepUiConfig instanceof CustomJavaScriptStepUiConfig customJavaScript) {
            return SimpleDefaultUiSettings.builder()
                    .pageId(CUSTOM_PAGE_PREFIX + customJavaScript.getPageId())
                    .stepId(customJavaScript.getStepId())
                    .uiTenantId(globalUiAttributes.get().uiTenantId())
                    .build();
        }
        // The logic resolved for the config by PluginConfigToLogic is used as a StepUiService and
        // receives the expected action.
        StepUiService stepUiService = toLogic.getLogic(stepUiConfig);
        return stepUiService.toSettings(action);
    }

    /**
     * Adds nothing unless the flow UI enables goto buttons and the step has interactive goto
     * targets. In that case gotoTargets holds the target step ids in configured order; for
     * example, targets to steps a and b give [a, b].
     */
    private static void addGotoTargets(StepUiSettings settings, FlowStepConfig stepConfig, FlowUiConfig uiConfig) {
        if (uiConfig.isShowGotoButtons() && !stepConfig.getInteractiveGotoTargets().isEmpty()) {
            settings.getPageSettings().put("gotoTargets", stepConfig.getInteractiveGotoTargets().stream()
                    .map(InteractiveGotoTarget::getTargetStepId)
                    .map(stepId -> stepId.getStepId())
                    .toList());
        }
    }

    /**
     * Cancel settings are added only when the flow UI has a cancellation target and the factory
     * resolves it to a redirect target. The URL is computed for this flow's id, and the first-page
     * flag is added alongside it; otherwise the page gets no cancel settings at all.
     */
    private void addCancellationTarget(StepUiSettings settings, FlowUiConfig uiConfig) {
        uiConfig.getCancellationTarget()
                .flatMap(target -> flowRedirectTargetFactory.get().getFlowRedirectTargetForUiConfig(target))
                .map(target -> target.getRedirectTargetUrl(uiConfig.getFlowId()))
                .ifPresent(url -> settings.getPageSettings().putAll(Map.of(
                        "cancellationTarget", url,
                        "showCancelButtonOnFirstPage", uiConfig.showCancelButtonOnFirstInteractiveStep())));
    }
}
