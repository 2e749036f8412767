package com.taldezo.iam.publicselfservice.infrastructure.service.ui;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.SameFlowRedirectService;

import jakarta.inject.Inject;

public final class PublicSelfServiceSameFlowRedirectService implements SameFlowRedirectService {

    @Inject
    public PublicSelfServiceSameFlowRedirectService() {
    }

    @Override
    public String getRedirectUrl(FlowId flowId) {
        // The flow ID is URL-encoded as a path segment and appended. The {{SPA}} placeholder is
        // left in the returned string as is.
        return "{{SPA}}/self-service/select/flow/" + UrlUtils.urlEncodePathSegment(flowId.getFlowId());
    }

}
