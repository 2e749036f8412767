/*
 * Builds the UI link that opens the registration flow selection for one configured flow. The flow
 * id is read from the config once, at construction, and appended path-encoded behind the literal
 * {{SPA}} prefix.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.ui.application.configuration.UserSelfRegFlowLinkConfig;

import jakarta.inject.Inject;

/**
 * Link to the start of a user self-registration flow in the UI.
 */
@LogicForConfig(UserSelfRegFlowLinkConfig.class)
public final class UserSelfRegLink implements LinkTarget {

    private final String flowId;

    @Inject
    public UserSelfRegLink(UserSelfRegFlowLinkConfig config) {
        this.flowId = config.getFlowId().getId().getFlowId();
    }

    @Override
    public String getLinkUrl() {
        // Encoding keeps a flow id that contains '/' or spaces inside a single path segment.
        return "{{SPA}}/registration/select/flow/" + UrlUtils.urlEncodePathSegment(flowId);
    }
}
