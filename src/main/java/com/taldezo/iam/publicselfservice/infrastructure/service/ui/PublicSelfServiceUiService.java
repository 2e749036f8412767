/*
 * Answers UI questions about the public self-service flow that is currently running: whether it
 * has a UI config, the current step's UI settings, and what to do when a flow completes or fails.
 * The current flow comes from the generic flow config repository and is cast to the public
 * self-service flow config type. Its flow id is then looked up in the optional UI configs.
 * Completion and failure settings require a UI config for the given flow id and throw a
 * ViolationException otherwise. Collaborators are held as providers and resolved on each call.
 */
package com.taldezo.iam.publicselfservice.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.service.flow.GenericFlowConfigRepository;
import com.taldezo.iam.flow.ui.infrastructure.service.FlowRedirectTargetFactory;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CommonUiService;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.settings.FlowFailureRedirectSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfig;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigs;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * Service to handle public self-service UI settings.
 */
@Builder
@AllArgsConstructor(onConstructor = @__(@Inject))
public final class PublicSelfServiceUiService {

    /**
     * Empty when no UI configs are available, in which case every lookup finds no config.
     */
    private final Optional<PublicSelfServiceUiConfigs> uiConfigs;
    private final Provider<CommonUiService> commonUiService;
    private final Provider<GenericFlowConfigRepository> flowConfigRepository;
    private final Provider<FlowRedirectTargetFactory> flowRedirectTargetFactory;
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    public boolean hasUiConfig() {
        // False both when no flow is current and when the current flow has no UI config.
        return getCurrentFlowId().flatMap(this::findFlowUiConfig).isPresent();
    }

    public StepUiSettings getCurrentStepUiSettings() {
        return commonUiService.get().getCurrentStepUiSettings();
    }

    public OnCompletedPublicSelfServiceSettings getOnCompletedSettings(FlowId flowId) {
        final PublicSelfServiceUiConfig flowUiConfig = getFlowUiConfig(flowId);

        // The target URI is empty when the factory yields no redirect target for the configured
        // completion target; otherwise that target is resolved against this flow id.
        return OnCompletedPublicSelfServiceSettings.builder()
                .showConfirmationPage(flowUiConfig.isShowConfirmationPage())
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .targetUri(flowRedirectTargetFactory.get()
                        .getFlowRedirectTargetForUiConfig(flowUiConfig.getCompletionTarget())
                        .map(target -> target.getRedirectTargetUrl(flowId)))
                .build();
    }

    private PublicSelfServiceUiConfig getFlowUiConfig(FlowId flowId) {
        // Turns an absent config into a ViolationException naming the flow id; both completion and
        // failure settings rely on this.
        return ViolationException.checkPresent(findFlowUiConfig(flowId),
                String.format("No UI config found for flow '%s'", flowId.getFlowId()));
    }

    public Optional<FlowId> getCurrentFlowId() {
        return getCurrentFlow().map(PublicSelfServiceFlowConfig::getFlowId);
    }

    private Optional<PublicSelfServiceFlowConfig> getCurrentFlow() {
        // Requires the current flow's config to be a PublicSelfServiceFlowConfig, since Class.cast
        // throws ClassCastException for any other type.
        return flowConfigRepository.get()
                .getConfigForCurrentFlow()
                .map(PublicSelfServiceFlowConfig.class::cast);
    }

    private Optional<PublicSelfServiceUiConfig> findFlowUiConfig(FlowId flowId) {
        return uiConfigs.flatMap(c -> c.byFlowId(flowId));
    }

    public FlowFailureRedirectSettings getOnFailureSettings(FlowId flowId) {
        PublicSelfServiceUiConfig flowUiConfig = getFlowUiConfig(flowId);
        // The factory builds the failure redirect settings from the flow id and the flow's
        // configured failure target.
        return flowRedirectTargetFactory.get()
                .getFlowFailureRedirectSettings(flowId, flowUiConfig.getFlowFailureRedirectTarget());
    }
}
