package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;

/**
 * Logic of a {@code FlowRedirectTargetConfig}: the URL a flow UI redirects to. The URL may start
 * with the {@code {{SPA}}} placeholder, which the UI replaces with its own base URL.
 */
public interface FlowRedirectTarget {

    /**
     * @param flowId the ID of the flow the redirect starts from
     */
    String getRedirectTargetUrl(FlowId flowId);
}
