/*
 * Builds the browser redirect target for an authentication flow: a path under the
 * "{{SPA}}/auth/application/access" placeholder, either bare or followed by the application id
 * taken from the configuration at construction.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.ui.AuthFlowRedirectTargetConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.infrastructure.service.FlowRedirectTarget;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Redirect target to return to authentication page on success or failure.
 * Note, that this is single-spa-placeholder (no baseUrl of project)
 */
@LogicForConfig(AuthFlowRedirectTargetConfig.class)
public class AuthFlowRedirectTarget implements FlowRedirectTarget {

    /**
     * The "{{SPA}}" prefix stays unresolved here, so the returned value is a path template rather
     * than an absolute URL.
     */
    private static final String APPLICATION_ACCESS_PATH = "{{SPA}}/auth/application/access";

    /**
     * Read once in the constructor, so a later change to the config object does not affect this
     * instance.
     */
    private final Optional<ApplicationId> targetApplicationId;

    @Inject
    public AuthFlowRedirectTarget(AuthFlowRedirectTargetConfig config) {
        this.targetApplicationId = config.getApplicationId();
    }

    @Override
    public String getRedirectTargetUrl(FlowId currentApplicationId) {
        // An empty id yields the bare access path; an id such as "login" becomes one encoded path
        // segment, giving "{{SPA}}/auth/application/access/login".
        return targetApplicationId
                .map(id -> APPLICATION_ACCESS_PATH + "/" + UrlUtils.urlEncodePathSegment(id.getApplicationId()))
                .orElse(APPLICATION_ACCESS_PATH);
    }

}
