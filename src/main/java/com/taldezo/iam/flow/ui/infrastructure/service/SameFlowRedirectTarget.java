/*
 * Logic for SameFlowRedirectTargetConfig that computes no URL itself: it passes the flow ID to the
 * injected SameFlowRedirectService and returns that service's URL unchanged.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.application.configuration.SameFlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.SameFlowRedirectService;

import jakarta.inject.Inject;

/**
 * Redirects to the start of the current flow. The URL comes from the {@link SameFlowRedirectService}
 * that the module of the flow type binds for this config.
 */
@LogicForConfig(SameFlowRedirectTargetConfig.class)
public final class SameFlowRedirectTarget implements FlowRedirectTarget {

    private final SameFlowRedirectService service;

    @Inject
    public SameFlowRedirectTarget(SameFlowRedirectService service) {
        this.service = service;
    }

    @Override
    public String getRedirectTargetUrl(FlowId flowId) {
        // The flow ID given by the caller, such as FlowRedirectTargetFactory building failure
        // settings, is the only input.
        return service.getRedirectUrl(flowId);
    }
}
