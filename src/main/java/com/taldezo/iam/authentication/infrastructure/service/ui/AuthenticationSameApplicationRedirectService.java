/*
 * Builds the redirect URL for returning to the same flow, using the flow id as the last segment of
 * the application access path.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.SameFlowRedirectService;

import jakarta.inject.Inject;

public final class AuthenticationSameApplicationRedirectService implements SameFlowRedirectService {

    @Inject
    public AuthenticationSameApplicationRedirectService() {
        // noop
    }

    @Override
    public String getRedirectUrl(FlowId flowId) {
        // An id such as "login" yields "{{SPA}}/auth/application/access/login"; the id is encoded
        // as a single path segment.
        return "{{SPA}}/auth/application/access/" + UrlUtils.urlEncodePathSegment(flowId.getFlowId());
    }

}
