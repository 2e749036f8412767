/*
 * Stores the request's login hint as a flow attribute through the injected flow attribute
 * repository before the flow is accessed, and does nothing after access; LogicForConfig ties this
 * logic to its configuration class.
 */
package com.taldezo.iam.oauth2.domain.model.authentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectSsoTicketLoginHintFlowConfig;

import jakarta.inject.Inject;

/**
 * A {@link OpenIdConnectLoginHintFlowHandler} that passes the {@link OpenIdConnectLoginHint} to the flow as a flow
 * attribute before access.
 */
@LogicForConfig(OpenIdConnectSsoTicketLoginHintFlowConfig.class)
public final class OpenIdConnectSsoTicketLoginHintFlowHandler implements OpenIdConnectLoginHintFlowHandler {

    private final FlowAttributeRepository repository;

    @Inject
    public OpenIdConnectSsoTicketLoginHintFlowHandler(FlowAttributeRepository repository) {
        this.repository = repository;
    }

    @Override
    public void beforeAccess(OpenIdConnectLoginHint loginHint) {
        // Uses put-or-merge, so with the attribute's mergeWith a repeated call leaves the latest
        // hint in the repository.
        repository.putOrMergeAttribute(new OpenIdConnectSsoTicketLoginHintFlowAttribute(loginHint));
    }

    @Override
    public void afterAccess(FlowResult flowResult, OpenIdConnectLoginHint loginHint) {
        // nothing to do after access
    }
}
