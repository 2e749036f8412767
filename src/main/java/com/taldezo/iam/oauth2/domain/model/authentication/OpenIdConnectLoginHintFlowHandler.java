package com.taldezo.iam.oauth2.domain.model.authentication;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;

/**
 * Called before and after accessing the flow to interact with the {@link OpenIdConnectLoginHint} of the request.
 */
public interface OpenIdConnectLoginHintFlowHandler {
    /**
     * Hook that runs before flow access; an implementation may leave it empty.
     */
    void beforeAccess(OpenIdConnectLoginHint loginHint);

    void afterAccess(FlowResult flowResult, OpenIdConnectLoginHint loginHint);
}
