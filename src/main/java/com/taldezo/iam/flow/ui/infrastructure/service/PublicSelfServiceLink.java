/*
 * Logic for PublicSelfServiceFlowLinkConfig: it takes the flow ID string from the config once at
 * construction and builds the link from it on each call.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.ui.application.configuration.PublicSelfServiceFlowLinkConfig;

import jakarta.inject.Inject;

/**
 * Link to the start of a public self-service flow in the UI.
 */
@LogicForConfig(PublicSelfServiceFlowLinkConfig.class)
public final class PublicSelfServiceLink implements LinkTarget {

    private final String flowId;

    @Inject
    public PublicSelfServiceLink(PublicSelfServiceFlowLinkConfig config) {
        this.flowId = config.getFlowId().getId().getFlowId();
    }

    @Override
    public String getLinkUrl() {
        // The {{SPA}} prefix is left unresolved here; the flow ID is encoded as one path segment.
        return "{{SPA}}/self-service/select/flow/" + UrlUtils.urlEncodePathSegment(flowId);
    }
}
