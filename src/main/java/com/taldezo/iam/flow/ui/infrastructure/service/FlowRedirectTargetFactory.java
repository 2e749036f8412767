/*
 * Turns redirect target configs into their logic through PluginConfigToLogic and derives failure
 * redirect settings for a flow; the failure path reuses the single-target lookup.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.application.configuration.FlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.FlowFailureRedirectSettings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Resolves configured flow redirect targets to their logic.
 */
public class FlowRedirectTargetFactory {

    private final PluginConfigToLogic toLogic;

    @Inject
    public FlowRedirectTargetFactory(PluginConfigToLogic toLogic) {
        this.toLogic = toLogic;
    }

    /**
     * @return the logic of the given target; empty if no target is configured
     */
    public Optional<FlowRedirectTarget> getFlowRedirectTargetForUiConfig(@Nullable FlowRedirectTargetConfig config) {
        // A null config returns empty without asking toLogic; the explicit type argument fixes the
        // result type to FlowRedirectTarget.
        return Optional.ofNullable(config).map(c -> toLogic.<FlowRedirectTarget>getLogic(c));
    }

    /**
     * Without a failure target the settings hold no target URI, and the UI restarts the flow.
     */
    public FlowFailureRedirectSettings getFlowFailureRedirectSettings(FlowId flowId,
                                                                      Optional<FlowRedirectTargetConfig> failureTarget) {
        // For example, a configured SameFlowRedirectTargetConfig yields a URL from
        // SameFlowRedirectService for this flow ID, while an empty Optional yields settings with
        // no URL.
        return new FlowFailureRedirectSettings(failureTarget
                .flatMap(this::getFlowRedirectTargetForUiConfig)
                .map(target -> target.getRedirectTargetUrl(flowId)));
    }
}
