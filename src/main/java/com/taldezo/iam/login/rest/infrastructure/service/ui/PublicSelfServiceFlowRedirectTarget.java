/*
 * Builds the redirect URL that sends the user to the public self-service flow chosen in
 * configuration. The target flow id is read once at construction, and the URL depends only on it,
 * not on the current flow.
 */
package com.taldezo.iam.login.rest.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.infrastructure.service.FlowRedirectTarget;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceFlowRedirectTargetConfig;

import jakarta.inject.Inject;

@LogicForConfig(PublicSelfServiceFlowRedirectTargetConfig.class)
public class PublicSelfServiceFlowRedirectTarget implements FlowRedirectTarget {
    private final FlowId targetFlowId;

    @Inject
    public PublicSelfServiceFlowRedirectTarget(PublicSelfServiceFlowRedirectTargetConfig config) {
        this.targetFlowId = config.getFlowId().getId();
    }

    /**
     * Returns a relative URL that starts with the literal {{SPA}} marker. The flow id is
     * URL-encoded as a single path segment, so characters such as a slash stay inside it.
     */
    @Override
    public String getRedirectTargetUrl(FlowId currentFlowId) {
        return "{{SPA}}/self-service/select/flow/" + UrlUtils.urlEncodePathSegment(targetFlowId.getFlowId());
    }
}
